/*
 * Separates building a transition table (events, states, one initial state, transitions) from
 * looking up where an event leads.
 */
package app.comm.protocol.util.fsm;

import app.comm.protocol.util.fsm.exception.StateMachineException;

/**
 * A table of named states, events and the transitions an event makes from one state to another.
 */
public interface StateMachine {
	void addEvent(String event);

	void defineState(String state, boolean initial) throws StateMachineException;

	void addState(String state) throws StateMachineException;

	void addTransition(String from, String to, String event) throws StateMachineException;

	String getInitialState();

	/**
	 * AbstractStateMachine stores the returned state as its new current state.
	 */
	String getTarget(String from, String event) throws StateMachineException;
}
