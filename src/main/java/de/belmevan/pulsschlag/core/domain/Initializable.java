/*
 * Keeps an object's load level, which starts at BASIC. isInitialized is true only while the state
 * is BASIC, so it turns false once fullyInitialized moves the state to DETAIL.
 */
package de.belmevan.pulsschlag.core.domain;

import de.belmevan.pulsschlag.core.types.InitializationState;

public class Initializable {

	private InitializationState initializationState = InitializationState.BASIC;
	
	public boolean isInitialized() {
		return InitializationState.BASIC.equals(initializationState);
	}

	public boolean isFullyInitialized() {
		return InitializationState.DETAIL.equals(initializationState);
	}

	public void initialized() {
		initializationState = InitializationState.BASIC;
	}

	public void fullyInitialized() {
		initializationState = InitializationState.DETAIL;
	}
}
