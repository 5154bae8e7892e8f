/*
 * Declares operations for administering user accounts on the machine named in each call (adding,
 * removing, changing password or group, listing users), plus listing ports. Every method may throw
 * IOException or AutomationException.
 */
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IEnumBSTR;

import java.io.IOException;
import java.io.Serializable;

public abstract interface IServerObjectAdminUnix extends Serializable
{
	public static final int IIDcfff13af_48fb_419d_94e9_9f6f066aa395 = 1;

	public static final int xxDummy = 0;

	/**
	 * Holds the same identifier text as the name of the integer constant above, with dashes in
	 * place of underscores.
	 */
	public static final String IID = "cfff13af-48fb-419d-94e9-9f6f066aa395";

	public abstract void addUser(String machineName, String userName, String password) throws IOException, AutomationException;

	public abstract void removeUser(String machineName, String userName) throws IOException, AutomationException;

	public abstract void changeUserPassword(String machineName, String userName, String oldPassword, String newPassword) throws IOException, AutomationException;

	public abstract void changeUserGroup(String machineName, String userName, String groupName) throws IOException, AutomationException;

	public abstract IEnumBSTR getUserList(String machineName) throws IOException, AutomationException;

	/**
	 * Unlike the other methods, this one takes no machine name.
	 */
	public abstract IEnumBSTR getPorts() throws IOException, AutomationException;
}
