/*
 * Maps a level number to a delay value that never grows as the level rises.
 */
package com.pet.connect.util;

public final class DelayTable {

    /**
     * Levels 1 and 2 give 600, then the value drops by 10 per level to 530 at level 9, mostly by 5
     * per pair of levels down to 460 at level 35, by 5 per level to 330 at level 61, and by 4 per
     * level to 294 at level 70. Example: level 45 gives 410. Every other input, including 0,
     * negatives and levels above 70, gives 290, the smallest value.
     */
    public static int delayForLevel(int level) {
        switch(level) {
            case 1:
            case 2: return 600;
            case 3: return 590;
            case 4: return 580;
            case 5: return 570;
            case 6: return 560;
            case 7: return 550;
            case 8: return 540;
            case 9: return 530;
            case 10:
            case 11: return 525;
            case 12:
            case 13: return 520;
            case 14:
            case 15: return 515;
            case 16:
            case 17: return 510;
            case 18:
            case 19: return 505;
            case 20:
            case 21: return 500;
            case 22:
            case 23: return 495;
            case 24: return 490;
            case 25:
            case 26: return 485;
            case 27:
            case 28: return 480;
            case 29:
            case 30: return 475;
            case 31:
            case 32: return 470;
            case 33:
            case 34: return 465;
            case 35: return 460;
            case 36: return 455;
            case 37: return 450;
            case 38: return 445;
            case 39: return 440;
            case 40: return 435;
            case 41: return 430;
            case 42: return 425;
            case 43: return 420;
            case 44: return 415;
            case 45: return 410;
            case 46: return 405;
            case 47: return 400;
            case 48: return 395;
            case 49: return 390;
            case 50: return 385;
            case 51: return 380;
            case 52: return 375;
            case 53: return 370;
            case 54: return 365;
            case 55: return 360;
            case 56: return 355;
            case 57: return 350;
            case 58: return 345;
            case 59: return 340;
            case 60: return 335;
            case 61: return 330;
            case 62: return 326;
            case 63: return 322;
            case 64: return 318;
            case 65: return 314;
            case 66: return 310;
            case 67: return 306;
            case 68: return 302;
            case 69: return 298;
            case 70: return 294;
        }
        return 290;
    }
}
