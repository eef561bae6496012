package com.galvovik.advantage;

/**
 * Colours of the close area.
 */
class AdvantageColor {

    /** Background of the close strip: translucent black. */
    static final int CLOSEAREA = 0x66000000;
    /** Close button colour when no close image is set: opaque dark grey. */
    static final int CLOSEINDICATOR = 0xFF444444;
}
