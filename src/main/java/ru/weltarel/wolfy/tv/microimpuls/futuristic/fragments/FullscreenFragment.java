package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments around a player: they hide their own panels while the player is in
 * fullscreen (GoFullscreenEvent) and show them again after it (OutFullscreenEvent).
 */
public abstract class FullscreenFragment extends Fragment {
}
