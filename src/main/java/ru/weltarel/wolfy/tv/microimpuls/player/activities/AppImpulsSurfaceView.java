package ru.weltarel.wolfy.tv.microimpuls.player.activities;

/**
 * Has no members; nothing uses it in these files.
 */
public class AppImpulsSurfaceView {
}
