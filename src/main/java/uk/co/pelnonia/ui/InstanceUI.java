/*
 * Groups one instance's row widgets with a mutable running flag, so the periodic refresh can
 * compare and redraw each row.
 */
package uk.co.pelnonia.ui;

import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.Panel;

import java.util.concurrent.atomic.AtomicBoolean;

record InstanceUI(
    TestingScreen.InstanceInfo instance,
    Panel buttonPanel,
    Label statusLabel,
    Label logLabel,
    AtomicBoolean wasRunning
) {}
