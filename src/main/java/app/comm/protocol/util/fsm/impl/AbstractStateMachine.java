/*
 * Tracks a protocol's current state over a shared transition table, moving only along transitions
 * the table holds.
 */
package app.comm.protocol.util.fsm.impl;

import app.comm.protocol.util.fsm.StateMachine;
import app.comm.protocol.util.fsm.exception.StateMachineException;

/**
 * Base of the protocol state machines; the transition table is given by the subclass.
 */
public abstract class AbstractStateMachine {
	protected final StateMachine stateMachine;
	private String currentState;

	protected AbstractStateMachine(StateMachine stateMachine) {
		this.stateMachine = stateMachine;
		// Reads the initial state once, so the table must be complete before construction.
		currentState = stateMachine.getInitialState();
	}

	/**
	 * Moves to the state the event leads to from the current one; an event the current state has
	 * no transition for is refused.
	 */
	public void fireEvent(String event) throws StateMachineException {
		// getTarget throws before the assignment, so a refused event leaves the state as it was.
		currentState = stateMachine.getTarget(currentState, event);
	}
}
