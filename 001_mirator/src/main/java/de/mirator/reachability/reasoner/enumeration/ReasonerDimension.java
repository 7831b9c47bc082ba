package de.mirator.reachability.reasoner.enumeration;

/**
 * The data dimensions that sensors deliver and reasoners reason about.
 */
public enum ReasonerDimension {
    /**
     * Gson reads these by exact, case-sensitive name such as fridgeDoor; an unknown name becomes
     * null.
     */
    example, time, calendar, position, stress,
    bed, location, frontdoor, fridgeDoor, kitchenCabinet,
    couchLiving, chairDining, lavatorySeat, laptop, couchTable, tvLiving,
    kitchenSink, bathTap, bedroomLight, shower, toaster, coffeeMachine, frontdoorBell,
    buzzer, music, toiletFlushing, fireside, toothbrush
}
