/*
 * Sound identifiers; each ordinal is the numeric id that Main registers and that Context.playSound
 * receives.
 */
package au.dalvelor.asciiportal;

public final class C
{
    public enum sound { collapseportals, crush, dispenser, doorclose, dooropen, glad1, glad2, glad3, gunshot, keyhit, menuselect, portalmiss, portalshot, portalthrough, sizzle, switchhit, win }
}
