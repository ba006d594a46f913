package com.landeto.otto.event;

import com.landeto.clo.player.api.module.feature.mathjax.MathJaxLoadStatus;

import java.io.Serializable;

/**
 * Events can be posted on the @link {EventBus} to report the
 * MathJax load status.
 */
public class MathJaxLoadEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as Enum<?>, so callers must cast back to MathJaxLoadStatus to use specific values.
	 */
	private final Enum<?> status;

	public MathJaxLoadEvent(final MathJaxLoadStatus myStatus) {
		status = myStatus;
	}

	public Enum<?> getStatus() {
		return status;
	}
	
	@Override
	public String toString() {
		return "MathJaxLoadEvent,status=" + status;
	}

}
