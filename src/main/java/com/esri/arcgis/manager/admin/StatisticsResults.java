/*
 * Holds summary statistics for a set of numbers: count, minimum, maximum, sum, mean and standard
 * deviation, readable through the public fields or the getters.
 */
package com.esri.arcgis.manager.admin;

import java.io.Serializable;

public class StatisticsResults implements Serializable{
	
	private static final long serialVersionUID = 1L;

	public StatisticsResults() {
		
	}
	
	/**
	 * Values are stored as given; nothing checks that minimum is at most maximum or that mean
	 * equals sum / count (count 4 with sum 10 gives 2.5). The no-arg constructor leaves every
	 * field at zero.
	 */
	public StatisticsResults(int count, double minimum, double maximum, double sum, double mean, double standardDeviation) {
		this.count = count;
		this.minimum = minimum;
		this.maximum = maximum;
		this.sum = sum;
		this.mean = mean;
		this.standardDeviation = standardDeviation;
	}
	
	public int count;            //< Number of values
	public double minimum;       //< Smallest value
	public double maximum;       //< Largest value
	public double sum;           //< Sum of values
	public double mean;          //< Average value
	public double standardDeviation; //< Standard deviation
	
	 public int getCount() {
		 return count;
	 }
	 
	 public double getMinimum() {
		 return minimum;
	 }
	 
	 public double getMaximum() {
		 return maximum;
	 }
	 
	 public double getSum() {
		 return sum;
	 }
	 public double getMean() {
		 return mean;
	 }
	 
	 public double getStandardDeviation() {
		 return standardDeviation;
	 }
}
