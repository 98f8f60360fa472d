/*
 * Defines the master/slave link protocol as a finite state machine: the first construction builds
 * one DefaultStateMachine under a class lock, registering twelve events, six states and the
 * transitions between them, and every instance hands that same shared machine to
 * AbstractStateMachine. From NOT_INITIALIZED an initialize event chooses a role; a master cycles
 * through ready, sending and receiving, while a slave moves between listening and receiving, and
 * SWITCH_TO_SLAVE, SWITCH_TO_MASTER and RESET move between these groups.
 */
package app.protocol.statemachine;

import app.comm.protocol.util.fsm.StateMachine;
import app.comm.protocol.util.fsm.exception.StateMachineException;
import app.comm.protocol.util.fsm.impl.AbstractStateMachine;
import app.comm.protocol.util.fsm.impl.DefaultStateMachine;

public class SlaveMasterStateMachine extends AbstractStateMachine {

    /**
     * Static and lazily built, so all instances share one definition; it is read and written only
     * inside the synchronized block below.
     */
    private static StateMachine stateMachine;

    public SlaveMasterStateMachine() {
        // The builder is static because no instance code can run before the super call.
        super(buildStateMachine());
    }

    private static StateMachine buildStateMachine() {
        // Locking on the class keeps two first constructions from both seeing null and building
        // separate machines.
        synchronized (SlaveMasterStateMachine.class) {
            if (stateMachine == null) {
                stateMachine = new DefaultStateMachine();

                stateMachine.addEvent("INITIALIZE_MASTER");
                stateMachine.addEvent("INITIALIZE_SLAVE");
                stateMachine.addEvent("SWITCH_TO_SLAVE");
                stateMachine.addEvent("SWITCH_TO_MASTER");
                stateMachine.addEvent("SEND_START");
                stateMachine.addEvent("SEND_FINISH");
                stateMachine.addEvent("RECEIVE_START");
                stateMachine.addEvent("RECEIVE_FINISH");
                stateMachine.addEvent("RESEND");
                stateMachine.addEvent("SEND_ERROR_FRAME");
                stateMachine.addEvent("SET_TIMEOUT");
                stateMachine.addEvent("RESET");

                try {
                    // NOT_INITIALIZED is set up through defineState with true, unlike the other
                    // states added through addState.
                    stateMachine.defineState("NOT_INITIALIZED", true);
                    stateMachine.addState("MASTER_READY");
                    stateMachine.addState("MASTER_SENDING");
                    stateMachine.addState("MASTER_RECEIVING");
                    stateMachine.addState("SLAVE_LISTENING");
                    stateMachine.addState("SLAVE_RECEIVING");

                    // NOT_INITIALIZED transitions
                    stateMachine.addTransition("NOT_INITIALIZED", "MASTER_READY",
                            "INITIALIZE_MASTER");

                    stateMachine.addTransition("NOT_INITIALIZED", "SLAVE_LISTENING",
                            "INITIALIZE_SLAVE");

                    // MASTER_READY transitions
                    stateMachine.addTransition("MASTER_READY", "SLAVE_LISTENING",
                            "SWITCH_TO_SLAVE");
                    stateMachine.addTransition("MASTER_READY", "MASTER_SENDING",
                            "SEND_START");

                    // MASTER_SENDING transitions
                    stateMachine.addTransition("MASTER_SENDING", "MASTER_RECEIVING",
                            "SEND_FINISH");
                    // A timeout while sending drops the master back to MASTER_READY rather than on
                    // to receiving.
                    stateMachine.addTransition("MASTER_SENDING", "MASTER_READY",
                            "SET_TIMEOUT");

                    // MASTER_RECEIVING transitions
                    stateMachine.addTransition("MASTER_RECEIVING", "MASTER_READY",
                            "RECEIVE_FINISH");
                    // RESEND returns a receiving master to sending, after which SEND_FINISH brings
                    // it back to receiving.
                    stateMachine.addTransition("MASTER_RECEIVING", "MASTER_SENDING",
                            "RESEND");
                    stateMachine.addTransition("MASTER_RECEIVING", "MASTER_READY",
                            "SET_TIMEOUT");

                    // SLAVE_LISTENING transitions
                    stateMachine.addTransition("SLAVE_LISTENING", "MASTER_READY",
                            "SWITCH_TO_MASTER");
                    stateMachine.addTransition("SLAVE_LISTENING", "SLAVE_RECEIVING",
                            "RECEIVE_START");
                    // RESET is accepted only here and in MASTER_READY; NOT_INITIALIZED then needs
                    // an initialize event to pick a role again.
                    stateMachine.addTransition("SLAVE_LISTENING", "NOT_INITIALIZED",
                            "RESET");

                    // SLAVE_RECEIVING transitions
                    stateMachine.addTransition("SLAVE_RECEIVING", "SLAVE_LISTENING",
                            "RECEIVE_FINISH");
                    // Both finishing and timing out return a receiving slave to listening, whereas
                    // RECEIVE_FINISH from MASTER_RECEIVING leads to MASTER_READY.
                    stateMachine.addTransition("SLAVE_RECEIVING", "SLAVE_LISTENING",
                            "SET_TIMEOUT");

                    // MASTER_READY transitions
                    stateMachine.addTransition("MASTER_READY", "NOT_INITIALIZED",
                            "RESET");

                } catch (StateMachineException e) {
                    // The checked StateMachineException is rethrown unchecked, so it escapes from
                    // the constructor.
                    throw new RuntimeException("Can't define a state machine",
                            e);
                }
            }
            return stateMachine;
        }
    }

}
