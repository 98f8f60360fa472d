/*
 * Holds a state machine's definition in two sets and a map keyed by the joined from-state and
 * event. Definitions must come in order, events and states before the transitions that name them,
 * and a lookup with no transition throws rather than returning null.
 */
package app.comm.protocol.util.fsm.impl;

import app.comm.protocol.util.fsm.StateMachine;
import app.comm.protocol.util.fsm.exception.StateMachineException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the table in memory; a state defined twice, a second initial state, or a transition naming
 * an unknown state or event is refused.
 */
public class DefaultStateMachine implements StateMachine {
	private final Set<String> events = new HashSet<>();
	private final Set<String> states = new HashSet<>();
	/**
	 * Keys are from + "/" + event, so "idle" on "start" is stored under "idle/start".
	 */
	private final Map<String, String> transitions = new HashMap<>();
	private String initialState;

	@Override
	public void addEvent(String event) {
		events.add(event);
	}

	@Override
	public void defineState(String state, boolean initial) throws StateMachineException {
		// Set.add returns false for a name already present, so a duplicate is refused before the
		// initial flag is looked at.
		if (!states.add(state)) {
			throw new StateMachineException("State " + state + " is already defined");
		}
		if (initial) {
			if (initialState != null) {
				throw new StateMachineException("Initial state is already " + initialState);
			}
			initialState = state;
		}
	}

	@Override
	public void addState(String state) throws StateMachineException {
		defineState(state, false);
	}

	@Override
	public void addTransition(String from, String to, String event) throws StateMachineException {
		if (!states.contains(from) || !states.contains(to) || !events.contains(event)) {
			throw new StateMachineException("Unknown state or event in " + from + " -" + event + "-> " + to);
		}
		// A second transition for the same state and event replaces the first.
		transitions.put(from + "/" + event, to);
	}

	@Override
	public String getInitialState() {
		return initialState;
	}

	@Override
	public String getTarget(String from, String event) throws StateMachineException {
		String to = transitions.get(from + "/" + event);
		if (to == null) {
			throw new StateMachineException("No transition from " + from + " on " + event);
		}
		return to;
	}
}
