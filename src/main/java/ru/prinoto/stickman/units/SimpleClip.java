/*
 * Unit subtype that keeps a wrapped unit and a list of unit states.
 */
package ru.prinoto.stickman.units;

import java.util.LinkedList;
import java.util.List;

public class SimpleClip extends Unit {

	Unit mUnit;
	public List<UnitState> mStates = new LinkedList<UnitState>();

	public SimpleClip(Frame owner) {
		super(owner);
	}

}
