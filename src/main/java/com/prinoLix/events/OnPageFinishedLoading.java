package com.prinoLix.events;

/**
 * this represents an event to notify any other subscriber that this page has finished loading.
 */
public class OnPageFinishedLoading {
}
