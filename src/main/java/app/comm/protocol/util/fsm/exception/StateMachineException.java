/*
 * Checked exception for a refused definition, transition or lookup in a state machine.
 */
package app.comm.protocol.util.fsm.exception;

public class StateMachineException extends Exception {
	public StateMachineException(String message) {
		super(message);
	}
}
