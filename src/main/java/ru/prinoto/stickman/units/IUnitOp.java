/*
 * Callback that applies one operation to a given unit.
 */
package ru.prinoto.stickman.units;

public interface IUnitOp {

    public void apply(Unit u);

}
