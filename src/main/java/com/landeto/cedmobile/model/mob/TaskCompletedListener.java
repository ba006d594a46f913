package com.landeto.cedmobile.model.mob;

/*
 * Implement this interface to wait for a task to be completed and passed back via the
 * result.
 *
 */
public interface TaskCompletedListener<Result>
{
	/**
	 * Called once with the task's result.
	 */
	public void onTaskCompleted(Result result);
}
