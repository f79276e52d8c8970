/*
 * Holds two strings; the second can be replaced later, while the first is fixed at construction.
 */
package com.brametec.racingtester.c;

public class StringPair {
	
	private String first, second;
	
	public StringPair(String first, String second) {
		super();
		this.first = first;
		this.second = second;
	}

	public String getSecond() {
		return second;
	}
	
	public void setSecond(String second) {
		this.second = second;
	}
	
	public String getFirst() {
		return first;
	}
}
