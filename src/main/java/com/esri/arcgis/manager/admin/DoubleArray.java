package com.esri.arcgis.manager.admin;

import java.io.Serializable;
import java.util.Date;

/**
* The DoubleArray class is used as a data structure only.
* Values can be read using the DoubleArray.getElement() method.
**/
public class DoubleArray implements Serializable
{

	private static final long serialVersionUID = 1L;

	double[] elements=null;

	Date startTime; //The start and end time of the sample period.

	Date endTime;

	/**
	 * Creates a new DoubleArray with specified number of elements.
	 * @param elementcount the number of elements
	 */
	public DoubleArray(int elementcount)
	{
		elements = new double[elementcount];
	}

	/**
	 * Gets count of element in double array.
	 * @return the array element count
	 */
	public int getCount()
	{
		return elements.length;
	}

	/**
	 * Gets a double element from array at specified array position.
	 * @param pos the element position
	 * @return the element
	 */
	public double getElement(int pos)
	{
		return elements[pos];
	}

	/**
	 * Sets a double element from array at specified array position.
	 * @param position the element position
	 * @param val the element value
	 */
	public void setElement(int position, double val)
	{
		elements[position] = val;
	}

	/**
	 * Gets start time of double array.
	 * @return the start time
	 */
	public Date getStartTime()
	{
		return startTime;
	}

	/**
	 * Sets start time of double array.
	 * @param startTime the start time to set
	 */
	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}

	/**
	 * Gets end time all array elements.
	 * @return the endTime
	 */
	public Date getEndTime()
	{
		return endTime;
	}

	/**
	 * Sets end time of all array elements.
	 * @param endTime the endTime to set
	 */
	public void setEndTime(Date endTime)
	{
		this.endTime = endTime;
	}

}
