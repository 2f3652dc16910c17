package ru.weltarel.wolfy.tv.microimpuls.player.activities;

/**
 * Has no members and is not used.
 */
public class AppImpulsSurfaceView {
}
