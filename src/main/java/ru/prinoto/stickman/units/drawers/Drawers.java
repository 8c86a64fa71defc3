/*
 * Picks the drawer for a unit: speech bubbles get the speech bubble drawer, every other type gets
 * the shared unit drawer, and handlers have a drawer of their own. All three are single instances
 * created when the class loads.
 */
package ru.prinoto.stickman.units.drawers;

import ru.prinoto.stickman.units.Unit;

public class Drawers {
	
	private static final UnitDrawer sUnitDrawer = new UnitDrawer();
	private static final SpeechBubbleDrawer sSpeechDrawer = new SpeechBubbleDrawer();
	private static final HandlerDrawer sHandlerDrawer = new HandlerDrawer();

	public static AbstractDrawer of(Unit unit) {
		switch (unit.getType()) {
		case SPEECH_BUBBLE:
			return sSpeechDrawer;
			
		default:
			return sUnitDrawer;
		}
	}
	
	public static HandlerDrawer ofHandler() {
		return sHandlerDrawer;
	}
}
