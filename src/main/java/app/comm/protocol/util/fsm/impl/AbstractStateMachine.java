package app.comm.protocol.util.fsm.impl;

import app.comm.protocol.util.fsm.StateMachine;

/**
 * Base of the protocol state machines; the transition table is given by the subclass.
 */
public abstract class AbstractStateMachine {
	protected final StateMachine stateMachine;

	protected AbstractStateMachine(StateMachine stateMachine) {
		this.stateMachine = stateMachine;
	}
}
