package com.brametec.racingtester.c;

/**
 * One row of a test result: the goal and its two results, empty for a header row.
 */
public class Goal {

	private final String goalText, firstResult, secondResult;

	public Goal(String goalText, String firstResult, String secondResult) {
		this.goalText = goalText;
		this.firstResult = firstResult;
		this.secondResult = secondResult;
	}

	public String getGoalText() {
		return goalText;
	}

	public String getFirstResult() {
		return firstResult;
	}

	public String getSecondResult() {
		return secondResult;
	}
}
