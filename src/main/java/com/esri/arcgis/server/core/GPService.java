/*
 * An interface whose implementors return their GPTask array from getTask.
 */
package com.esri.arcgis.server.core;

interface GPService {
	GPTask[] getTask();
}
