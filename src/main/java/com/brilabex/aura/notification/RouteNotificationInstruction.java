/*
 * Keeps a single shared record of the current route instruction (command code, roundabout exit,
 * text and distance) and turns it into a drawable resource for a notification icon. Each call to
 * get overwrites that record in place and notes whether any of the four values differs from the
 * previous call. Callers can then use isChanged to decide whether the notification needs redrawing
 * and getCommandDrawable to pick the icon. Because the object is shared, every reference returned
 * by get sees the values of the most recent call.
 */
package com.brilabex.aura.notification;

import com.brilabex.aura.R;

public class RouteNotificationInstruction {
    /**
     * Instruction text from the latest get call. It stays null until the first call, and get
     * compares each new value against it.
     */
    public String text;
    /**
     * Distance string from the latest get call, null until the first call. It is held and compared
     * as text only, never parsed.
     */
    public String distance;

    /**
     * True when the latest get call changed at least one of the four values. Each call resets it,
     * so it never carries over from earlier calls.
     */
    private boolean changed;
    /**
     * Maneuver code that getCommandDrawable switches on. It starts at 0, which is also the
     * keep-right code, so a first call with command 0 does not count as a command change by
     * itself.
     */
    private int command;
    /**
     * Roundabout exit number, read only when command is a roundabout code (23 to 30 or 32 to 39).
     * A change here still sets changed even when the command is not a roundabout and the icon
     * stays the same.
     */
    private int rbExit;

    /**
     * Private so that INSTANCE is the only object of this type, and every caller shares its state
     * through get.
     */
    private RouteNotificationInstruction() {}

    /**
     * Created when the class is loaded. All four tracked values keep their defaults (0, 0, null,
     * null) until get is first called.
     */
    private static final RouteNotificationInstruction INSTANCE = new RouteNotificationInstruction();

    /**
     * Updates the shared instance field by field and returns it. For example, get(8, 0, "Turn",
     * "200 m") followed by get(8, 0, "Turn", "150 m") sets changed to true because only the
     * distance differs. Repeating the second call with the same arguments leaves changed false.
     */
    public static RouteNotificationInstruction get(int command, int rbExit, String text, String distance) {
        // Cleared first so the flag describes only this call. Without this, one change would keep
        // isChanged true for every later call.
        INSTANCE.changed = false;
        // Each field is written only when it differs. A true changed therefore always means at
        // least one stored value was replaced during this call.
        if (command != INSTANCE.command) {
            INSTANCE.changed = true;
            INSTANCE.command = command;
        }

        if (rbExit != INSTANCE.rbExit) {
            INSTANCE.changed = true;
            INSTANCE.rbExit = rbExit;
        }

        // The comparison is called on the argument, so a null text throws NullPointerException
        // before anything else is stored. On the first call the stored text is null, and
        // equals(null) is false, so any non-null text sets changed.
        if (!text.equals(INSTANCE.text)) {
            INSTANCE.changed = true;
            INSTANCE.text = text;
        }

        // Same rule as for text: distance must be non-null, and the first call with any distance
        // counts as a change.
        if (!distance.equals(INSTANCE.distance)) {
            INSTANCE.changed = true;
            INSTANCE.distance = distance;
        }

        // The same object comes back every time. A caller that keeps it and calls get again will
        // find the earlier values replaced.
        return INSTANCE;
    }

    /**
     * Maps the stored command code to a drawable resource id, or returns 0 when no case matches.
     * The codes are mostly even numbers from 0 to 14, with 1, 3, 5 and so on not listed, so those
     * odd codes give 0.
     */
    public int getCommandDrawable() {
        // 0 is the result for any code the switch does not list, for example 15, 21, 22, 31 or
        // anything above 45.
        int resource = 0;
        switch (command) {
            case 0:
                resource = R.drawable.direction_right_keep;
                break;
            case 2:
                resource = R.drawable.direction_left_keep;
                break;
            case 4:
                resource = R.drawable.direction_right_45;
                break;
            case 6:
                resource = R.drawable.direction_left_45;
                break;
            case 8:
                resource = R.drawable.direction_right_90;
                break;
            case 10:
                resource = R.drawable.direction_left_90;
                break;
            case 12:
                resource = R.drawable.direction_right_135;
                break;
            case 14:
                resource = R.drawable.direction_left_135;
                break;
            case 16:
                resource = R.drawable.direction_straight;
                break;
            // From 16 to 20 the codes become consecutive instead of even-only.
            case 17:
                resource = R.drawable.direction_right_180;
                break;
            case 18:
                resource = R.drawable.direction_left_180;
                break;
            // Codes 19 and 20 share the finish icon.
            case 19:
            case 20:
                resource = R.drawable.direction_finish;
                break;
            // Roundabout codes return an icon that depends on both the angle and the exit, so they
            // go to getRbCommandDrawable. Code 31 is not listed and gives 0.
            case 23: // Roundabout 45 deg
            case 24: // Roundabout 90 deg
            case 25: // Roundabout 135 deg
            case 26: // Roundabout 180 deg
            case 27: // Roundabout 225 deg
            case 28: // Roundabout 270 deg
            case 29: // Roundabout 315 deg
            case 30: // Roundabout 360 deg
            case 32: // Roundabout 360 deg, UK icons
            case 33: // Roundabout 315 deg, UK icons
            case 34: // Roundabout 270 deg, UK icons
            case 35: // Roundabout 225 deg, UK icons
            case 36: // Roundabout 180 deg, UK icons
            case 37: // Roundabout 135 deg, UK icons
            case 38: // Roundabout 90 deg, UK icons
            case 39: // Roundabout 45 deg, UK icons
                // Passes the stored fields explicitly. The result is 0 when rbExit is outside 1 to
                // 8.
                resource = getRbCommandDrawable(command, rbExit);
                break;
            case 40:
                resource = R.drawable.direction_ferry;
                break;
            case 41:
                resource = R.drawable.direction_border_crossing;
                break;
            case 42:
                // Code 42 reuses the straight icon that code 16 also uses.
                resource = R.drawable.direction_straight;
                break;
            case 43:
                resource = R.drawable.direction_exit_right;
                break;
            case 44:
                resource = R.drawable.direction_exit_left;
                break;
            case 45:
                resource = R.drawable.direction_highway;
                break;
        }
        // Callers should check for 0 before using this as a resource id, since 0 means no icon
        // matched.
        return resource;
    }

    // Exits outside 1..8 fall through every case and end up with no icon.
    private int getRbCommandDrawable(int command, int rbExit) {
        // Each outer case holds an inner switch on rbExit that returns directly, so no break is
        // needed when an exit matches. For example, command 25 with rbExit 3 returns
        // direction_round_135_3.
        switch (command) {
            case 23:
                // When rbExit matches none of 1 to 8, this inner switch ends without returning and
                // control falls into the next outer case. That case tests the same rbExit and
                // fails the same way, so the fall-through runs through every later case.
                switch (rbExit) {
                    case 1:
                        return R.drawable.direction_round_45_1;
                    case 2:
                        return R.drawable.direction_round_45_2;
                    case 3:
                        return R.drawable.direction_round_45_3;
                    case 4:
                        return R.drawable.direction_round_45_4;
                    case 5:
                        return R.drawable.direction_round_45_5;
                    case 6:
                        return R.drawable.direction_round_45_6;
                    case 7:
                        return R.drawable.direction_round_45_7;
                    case 8:
                        return R.drawable.direction_round_45_8;
                }
            // This case is also reached by fall-through from the code 23 case, but only with an
            // rbExit that matches nothing here either.
            case 24:
                switch (rbExit) {
                    case 1:
                        return R.drawable.direction_round_90_1;
                    case 2:
                        return R.drawable.direction_round_90_2;
                    case 3:
                        return R.drawable.direction_round_90_3;
                    case 4:
                        return R.drawable.direction_round_90_4;
                    case 5:
                        return R.drawable.direction_round_90_5;
                    case 6:
                        return R.drawable.direction_round_90_6;
                    case 7:
                        return R.drawable.direction_round_90_7;
                    case 8:
                        return R.drawable.direction_round_90_8;
                }
            case 25:
                switch (rbExit) {
                    case 1:
                        return R.drawable.direction_round_135_1;
                    case 2:
                        return R.drawable.direction_round_135_2;
                    case 3:
                        return R.drawable.direction_round_135_3;
                    case 4:
                        return R.drawable.direction_round_135_4;
                    case 5:
                        return R.drawable.direction_round_135_5;
                    case 6:
                        return R.drawable.direction_round_135_6;
                    case 7:
                        return R.drawable.direction_round_135_7;
                    case 8:
                        return R.drawable.direction_round_135_8;
                }
            case 26:
                switch (rbExit) {
                    case 1:
                        return R.drawable.direction_round_180_1;
                    case 2:
                        return R.drawable.direction_round_180_2;
                    case 3:
                        return R.drawable.direction_round_180_3;
                    case 4:
                        return R.drawable.direction_round_180_4;
                    case 5:
                        return R.drawable.direction_round_180_5;
                    case 6:
                        return R.drawable.direction_round_180_6;
                    case 7:
                        return R.drawable.direction_round_180_7;
                    case 8:
                        return R.drawable.direction_round_180_8;
                }
            case 27:
                switch (rbExit) {
                    case 1:
                        return R.drawable.direction_round_225_1;
                    case 2:
                        return R.drawable.direction_round_225_2;
                    case 3:
                        return R.drawable.direction_round_225_3;
                    case 4:
                        return R.drawable.direction_round_225_4;
                    case 5:
                        return R.drawable.direction_round_225_5;
                    case 6:
                        return R.drawable.direction_round_225_6;
                    case 7:
                        return R.drawable.direction_round_225_7;
                    case 8:
                        return R.drawable.direction_round_225_8;
                }
            case 28:
                switch (rbExit) {
                    case 1:
                        return R.drawable.direction_round_270_1;
                    case 2:
                        return R.drawable.direction_round_270_2;
                    case 3:
                        return R.drawable.direction_round_270_3;
                    case 4:
                        return R.drawable.direction_round_270_4;
                    case 5:
                        return R.drawable.direction_round_270_5;
                    case 6:
                        return R.drawable.direction_round_270_6;
                    case 7:
                        return R.drawable.direction_round_270_7;
                    case 8:
                        return R.drawable.direction_round_270_8;
                }
            case 29:
                switch (rbExit) {
                    case 1:
                        return R.drawable.direction_round_315_1;
                    case 2:
                        return R.drawable.direction_round_315_2;
                    case 3:
                        return R.drawable.direction_round_315_3;
                    case 4:
                        return R.drawable.direction_round_315_4;
                    case 5:
                        return R.drawable.direction_round_315_5;
                    case 6:
                        return R.drawable.direction_round_315_6;
                    case 7:
                        return R.drawable.direction_round_315_7;
                    case 8:
                        return R.drawable.direction_round_315_8;
                }
            case 30:
                switch (rbExit) {
                    case 1:
                        return R.drawable.direction_round_360_1;
                    case 2:
                        return R.drawable.direction_round_360_2;
                    case 3:
                        return R.drawable.direction_round_360_3;
                    case 4:
                        return R.drawable.direction_round_360_4;
                    case 5:
                        return R.drawable.direction_round_360_5;
                    case 6:
                        return R.drawable.direction_round_360_6;
                    case 7:
                        return R.drawable.direction_round_360_7;
                    case 8:
                        return R.drawable.direction_round_360_8;
                }
            // The UK block runs in the opposite order to the one above: codes 32 to 39 go from 360
            // down to 45 degrees. For example, code 38 with exit 2 returns
            // direction_round_uk_90_2.
            case 32:
                switch (rbExit) {
                    case 1:
                        return R.drawable.direction_round_uk_360_1;
                    case 2:
                        return R.drawable.direction_round_uk_360_2;
                    case 3:
                        return R.drawable.direction_round_uk_360_3;
                    case 4:
                        return R.drawable.direction_round_uk_360_4;
                    case 5:
                        return R.drawable.direction_round_uk_360_5;
                    case 6:
                        return R.drawable.direction_round_uk_360_6;
                    case 7:
                        return R.drawable.direction_round_uk_360_7;
                    case 8:
                        return R.drawable.direction_round_uk_360_8;
                }
            case 33:
                switch (rbExit) {
                    case 1:
                        return R.drawable.direction_round_uk_315_1;
                    case 2:
                        return R.drawable.direction_round_uk_315_2;
                    case 3:
                        return R.drawable.direction_round_uk_315_3;
                    case 4:
                        return R.drawable.direction_round_uk_315_4;
                    case 5:
                        return R.drawable.direction_round_uk_315_5;
                    case 6:
                        return R.drawable.direction_round_uk_315_6;
                    case 7:
                        return R.drawable.direction_round_uk_315_7;
                    case 8:
                        return R.drawable.direction_round_uk_315_8;
                }
            case 34:
                switch (rbExit) {
                    case 1:
                        return R.drawable.direction_round_uk_270_1;
                    case 2:
                        return R.drawable.direction_round_uk_270_2;
                    case 3:
                        return R.drawable.direction_round_uk_270_3;
                    case 4:
                        return R.drawable.direction_round_uk_270_4;
                    case 5:
                        return R.drawable.direction_round_uk_270_5;
                    case 6:
                        return R.drawable.direction_round_uk_270_6;
                    case 7:
                        return R.drawable.direction_round_uk_270_7;
                    case 8:
                        return R.drawable.direction_round_uk_270_8;
                }
            case 35:
                switch (rbExit) {
                    case 1:
                        return R.drawable.direction_round_uk_225_1;
                    case 2:
                        return R.drawable.direction_round_uk_225_2;
                    case 3:
                        return R.drawable.direction_round_uk_225_3;
                    case 4:
                        return R.drawable.direction_round_uk_225_4;
                    case 5:
                        return R.drawable.direction_round_uk_225_5;
                    case 6:
                        return R.drawable.direction_round_uk_225_6;
                    case 7:
                        return R.drawable.direction_round_uk_225_7;
                    case 8:
                        return R.drawable.direction_round_uk_225_8;
                }
            case 36:
                switch (rbExit) {
                    case 1:
                        return R.drawable.direction_round_uk_180_1;
                    case 2:
                        return R.drawable.direction_round_uk_180_2;
                    case 3:
                        return R.drawable.direction_round_uk_180_3;
                    case 4:
                        return R.drawable.direction_round_uk_180_4;
                    case 5:
                        return R.drawable.direction_round_uk_180_5;
                    case 6:
                        return R.drawable.direction_round_uk_180_6;
                    case 7:
                        return R.drawable.direction_round_uk_180_7;
                    case 8:
                        return R.drawable.direction_round_uk_180_8;
                }
            case 37:
                switch (rbExit) {
                    case 1:
                        return R.drawable.direction_round_uk_135_1;
                    case 2:
                        return R.drawable.direction_round_uk_135_2;
                    case 3:
                        return R.drawable.direction_round_uk_135_3;
                    case 4:
                        return R.drawable.direction_round_uk_135_4;
                    case 5:
                        return R.drawable.direction_round_uk_135_5;
                    case 6:
                        return R.drawable.direction_round_uk_135_6;
                    case 7:
                        return R.drawable.direction_round_uk_135_7;
                    case 8:
                        return R.drawable.direction_round_uk_135_8;
                }
            case 38:
                switch (rbExit) {
                    case 1:
                        return R.drawable.direction_round_uk_90_1;
                    case 2:
                        return R.drawable.direction_round_uk_90_2;
                    case 3:
                        return R.drawable.direction_round_uk_90_3;
                    case 4:
                        return R.drawable.direction_round_uk_90_4;
                    case 5:
                        return R.drawable.direction_round_uk_90_5;
                    case 6:
                        return R.drawable.direction_round_uk_90_6;
                    case 7:
                        return R.drawable.direction_round_uk_90_7;
                    case 8:
                        return R.drawable.direction_round_uk_90_8;
                }
            case 39:
                switch (rbExit) {
                    case 1:
                        return R.drawable.direction_round_uk_45_1;
                    case 2:
                        return R.drawable.direction_round_uk_45_2;
                    case 3:
                        return R.drawable.direction_round_uk_45_3;
                    case 4:
                        return R.drawable.direction_round_uk_45_4;
                    case 5:
                        return R.drawable.direction_round_uk_45_5;
                    case 6:
                        return R.drawable.direction_round_uk_45_6;
                    case 7:
                        return R.drawable.direction_round_uk_45_7;
                    case 8:
                        return R.drawable.direction_round_uk_45_8;
                }
        }
        // Reached when the command is not a roundabout code, or when every inner switch has fallen
        // through because rbExit was outside 1 to 8.
        return 0;
    }

    /**
     * Reflects only the latest get call. Read it after each get and before the next one, since the
     * next call resets it.
     */
    public boolean isChanged() {
        return changed;
    }
}
