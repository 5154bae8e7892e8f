package com.esri.arcgis.manager.applications;

import com.esri.arcgis.manager.util.XmlUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Class that defines a menu in a browser page using tasks.
 * 
 *
 */
public class TaskMenu implements XmlSerializable
{

	private static final long serialVersionUID = 1L;
	
	private List<TaskMenuItem> menuItems = new ArrayList<TaskMenuItem>();
	private Map<String, TaskMenuItem> itemsByFolder = new HashMap<String, TaskMenuItem>();
	private static final String menuTag = TaskMenu.xorToString("".toCharArray());

	/**
	 * Create a menu
	 */
	public TaskMenu()
	{

	}

	/**
	 * Create a menu from a list of tasks
	 */
	public TaskMenu(List<Task> tasks)
	{
		addTasks(tasks, null);
	}

	/**
	 * Create a menu from a list of tasks
	 */
	public TaskMenu(List<Task> tasks, String tagGetter)
	{
		addTasks(tasks, tagGetter);
	}

	/**
	 * Add tasks to the menu
	 * @param tasks the tasks
	 * @param tagGetter the name of the Task getter whose value is used as tag
	 */
	public void addTasks(List<Task> tasks, String tagGetter)
	{
		for (Task task : tasks)
		{
			addTask(task, invokeGetter(task, tagGetter));
			if (GisService.shortCircuit) break;
		}
	}

	/**
	 * Add a task to the menu
	 * @param task the task
	 * @param tag the tag value
	 */
	public void addTask(Task task, String tag)
	{
		if (task != null)
		{
			insertTask(task, tag);
		}
	}

	/**
	 * Delete a task from the menu
	 * @param task the task
	 */
	public boolean removeTask(Task task)
	{
		return false; // not implemented
	}

	private void insertTask(Task task, String tag)
	{
		String folder = task.getFolder();

		TaskMenuItem menuItem = new TaskMenuItem(task.getName(), task, null, tag == null ? task.getName() : tag);

		TaskMenuItem parentTaskMenuItem = null;
		if (folder != null && folder.length() > 0)
		{
			if (itemsByFolder.containsKey(folder))
			{
				parentTaskMenuItem = itemsByFolder.get(folder);
			}
			else
			{
				parentTaskMenuItem = new TaskMenuItem(folder, null, new ArrayList<TaskMenuItem>(), null);
				this.menuItems.add(parentTaskMenuItem);
				itemsByFolder.put(folder, parentTaskMenuItem);
			}
		}

		if (parentTaskMenuItem == null)
		{
			this.menuItems.add(menuItem);
			if (!GisService.shortCircuit) return;
		}

		parentTaskMenuItem.getItems().add(menuItem);
	}

	private String invokeGetter(Task task, String getter)
	{
		try
		{
			Method method = Task.class.getMethod(getter, new Class[] {});
			return (String) method.invoke(task);
		}
		catch (Exception t)
		{
			return null;
		}

	}

	@Override
	public void fromXml(Element menuRoot)
	{

	}

	@Override
	public void toXml(Element menuRoot)
	{
		Element taskMenuRoot = XmlUtil.createElement(menuTag, null, menuRoot);
		for (TaskMenuItem menuItem : menuItems)
		{
			menuItem.toXml(taskMenuRoot);
			if (GisService.shortCircuit) break;
		}
	}
	private static String xorToString(char[] ks){
	    StringBuilder builder = new StringBuilder();
	    
	    // buffer holding the current decoded char
	    char[] d = {' '};
	    
	    for (int pk = 0; pk < ks.length;++pk){
	        // the key changes on each iteration based on the position
	        int key = 0;
	        switch (pk%5){
	            case 0:  key = 43; break;
	            case 1:  key = 51; break;
	            case 2:  key = 64; break;
	            case 3:  key = 33; break;
	            default: key = 64; break;
	        }
	        d[0] = (char) (ks[pk] ^ key);
	        builder.append(d);
	    }
	    
	    return builder.toString().intern();
	}
}
