/*
 * Robolectric tests of the Bluetooth side using StandInTag objects whose signal, range, power and
 * button each test sets, and of the condition rules in ariTag. They cover adding through the scan
 * screen, the connect switch, the loss alarm with notification, dialog, beep and saved location,
 * the map link, the immediate alert, the phone finder sound, and the steps between GREEN, ORANGE
 * and RED. Tag events arrive asynchronously, so checks wait with await or Phone.waitFor instead of
 * asserting at once.
 */
package ch.torlerix.aritag;

import static ch.torlerix.aritag.ariTag.ariTagCondition.GREEN;
import static ch.torlerix.aritag.ariTag.ariTagCondition.ORANGE;
import static ch.torlerix.aritag.ariTag.ariTagCondition.RED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import ch.torlerix.aritag.stubs.Phone;
import ch.torlerix.aritag.stubs.StandInTag;

/** Adding, connecting, alarms, map, beep and phone finder with a stand-in tag, and the rules of the
 * signal conditions they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TagTest extends TagTestBase {
    private static final String WALLET = "C0:FF:EE:00:00:02";
    private static final String FW = "V_1.0.4.2";

    /**
     * Reads the shared controller, so it counts the tags the app itself has added.
     */
    private static int count() {
        return AriTagController.getInstance(RuntimeEnvironment.getApplication()).count();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Every MediaPlayer the app creates, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    /** A tag stored as active, connected again by the app's start; the phone's players recorded. */
    private StandInTag connectedAtTheStart() {
        // The listener is set before the start, so the first player the app creates is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        StandInTag keys = tag(KEYS, "Keys", FW);
        store(KEYS, "Keys", true);
        Phone.start();
        await(() -> first().mCondition == GREEN);
        return keys;
    }

    private static Activity scan(Activity launcher) {
        shadowOf(launcher).clickMenuItem(R.id.add);
        return Phone.next(launcher);
    }

    @Test
    public void addTakesANearTagAtOnceAndConnectsIt() {
        // At -40 the tag counts as near, so the scan takes it without waiting out its timer.
        tag(KEYS, "Keys", FW).setRssi(-40);
        Activity scan = scan(Phone.start());
        // Within 3 s the scan screen closes with one tag, stored active with loss level -90.
        assertTrue(Phone.waitFor(() -> scan.isFinishing() && count() == 1, 3000));
        await(() -> first().mCondition == GREEN);
        assertEquals(Collections.singletonList("Keys 1 -90"), table());
    }

    @Test
    public void addTakesTheStrongestAfterFiveSecondsAndNothingWhenNoneIsHeard() {
        StandInTag keys = tag(KEYS, "Keys", FW);
        StandInTag wallet = tag(WALLET, "Wallet", FW);
        // Neither tag is near, so the scan waits; after five seconds it takes the stronger one,
        // Wallet at -60 over Keys at -70.
        keys.setRssi(-70);
        wallet.setRssi(-60);
        Activity launcher = Phone.start();
        Activity scan = scan(launcher);
        // Nothing may be added in the first 4 s.
        assertFalse(Phone.waitFor(() -> count() > 0, 4000));
        await(() -> scan.isFinishing() && count() == 1);
        assertEquals(WALLET, first().mId);

        // With both tags off, the scan ends with nothing and the count stays 1.
        keys.setOn(false);
        wallet.setOn(false);
        Activity again = scan(launcher);
        await(again::isFinishing);
        assertEquals(1, count());

        // a scan screen left before five seconds adds nothing, and its timer does not crash the app
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread, such as the scan's timer firing after its activity
        // is destroyed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            shadowOf(launcher).clickMenuItem(R.id.add);
            Robolectric.buildActivity(scanActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().pause().stop().destroy();
            // Waits past the five seconds; a crash or a second tag fails the test.
            assertFalse(Phone.waitFor(() -> !crashes.isEmpty() || count() > 1, 6000));
        } finally {
            // Restores the earlier handler so later tests run with it.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void switchConnectsTheTagAndTheScreenShowsItsState() {
        StandInTag keys = tag(KEYS, "Keys", FW);
        store(KEYS, "Keys", false);
        DetailActivity detail = detail(Phone.start(), true);
        await(() -> "87%".equals(text(detail, R.id.batteryLevel)));
        assertEquals("ARITAG 1 / V_1.0.4.2", text(detail, R.id.tvariTagVersion));
        assertEquals(KEYS, text(detail, R.id.tvAriTagId));
        assertEquals(55, ((RssiBalken) detail.findViewById(R.id.RssiBar)).getProgress());
        // Opening the screen with the switch on stored the tag as active.
        assertEquals(Collections.singletonList("Keys 1 -90"), table());

        detail.findViewById(R.id.toggleButton).performClick();
        // The switch writes the inactive state at once, before the link is down.
        assertEquals(Collections.singletonList("Keys 0 -90"), table());
        await(() -> !keys.isConnected());
        assertEquals("---", text(detail, R.id.batteryLevel));
    }

    @Test
    public void belowTheLossLevelAllAlarmsGoOffAndBackInRangeTheyStop() {
        StandInTag keys = tag(KEYS, "Keys", FW);
        store(KEYS, "Keys", false);
        DetailActivity detail = detail(Phone.start(), true);
        // Turns the loss alarm on; the bar value 70 is then stored as level -70.
        detail.findViewById(R.id.alertLoss).performClick();
        assertEquals(R.drawable.bell_on, shadowOf(((ImageButton) detail.findViewById(R.id.alertLoss)).getDrawable()).getCreatedFromResId());
        ((SeekBar) detail.findViewById(R.id.lossLevel)).setProgress(70);
        assertEquals(Collections.singletonList("Keys 1 -70"), table());

        // -75 is below -70, so the tag goes RED: a notification, an Out of range dialog, the tag
        // beeps and its lost location is filled.
        keys.setRssi(-75);
        await(() -> notifications().size() == 1 && keys.beeping && first().mLostLocation != null);
        assertEquals(RED, first().mCondition);
        assertEquals("Out of range", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The lost location is the phone's last known fix.
        assertEquals(Phone.LATITUDE, first().mLostLocation.getLatitude(), 1e-9);

        // Back at -55 the tag is GREEN again, the notification is cancelled and the beeping stops.
        keys.setRssi(-55);
        await(() -> first().mCondition == GREEN && notifications().size() == 0 && !keys.beeping);
    }

    @Test
    public void aDroppedLinkKeepsTheLocationThatTheMapShows() {
        StandInTag keys = tag(KEYS, "Keys", FW);
        store(KEYS, "Keys", false);
        DetailActivity detail = detail(Phone.start(), true);
        // The map button stays off until the tag has a lost location.
        assertFalse(detail.findViewById(R.id.locationButton).isEnabled());
        detail.findViewById(R.id.alertLoss).performClick();

        // Dropping the link with the alarm on raises the same notification and saves the location.
        keys.setInRange(false);
        await(() -> notifications().size() == 1 && detail.findViewById(R.id.locationButton).isEnabled());
        assertFalse(text(detail, R.id.locationTime).isEmpty());
        detail.findViewById(R.id.locationButton).performClick();
        // The map link is a geo URI at the lost location, labelled with the tag's name, at zoom
        // 16.
        assertEquals("geo:47.3769,8.5417?q=47.3769%2C8.5417(Keys)&z=16", shadowOf(detail).getNextStartedActivity().getDataString());

        keys.setInRange(true);
        // Back in range, the tag connects again on its own.
        await(() -> first().isConnected());
    }

    @Test
    public void immediateAlertMakesTheTagBeepUntilPressedAgainOrThirtySecondsPass() {
        StandInTag keys = tag(KEYS, "Keys", FW);
        store(KEYS, "Keys", false);
        DetailActivity detail = detail(Phone.start(), true);
        Button alert = detail.findViewById(R.id.immediateAlert);
        // The speaker icon is the button's left drawable, an animation that runs while the tag
        // beeps.
        AnimationDrawable speaker = (AnimationDrawable) alert.getCompoundDrawables()[0];

        alert.performClick();
        await(() -> keys.beeping && speaker.isRunning());
        alert.performClick();
        await(() -> !keys.beeping && !speaker.isRunning());

        // left alone, the alert stops after 30 s
        alert.performClick();
        await(() -> keys.beeping);
        // 35 s leaves room beyond the 30 s limit.
        assertTrue(Phone.waitFor(() -> !keys.beeping && !speaker.isRunning(), 35000));
    }

    @Test
    public void tagButtonRingsThePhoneAndTheNextPressStopsIt() {
        StandInTag keys = connectedAtTheStart();

        keys.pressButton();
        // The first press creates one player that plays; the second stops and releases it, which
        // ShadowMediaPlayer reports as END.
        await(() -> players.size() == 1 && players.get(0).isPlaying());
        keys.pressButton();
        await(() -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void conditionsStepThroughOrangeToRedAndTheButtonCancelsTheLinkLossAlarm() {
        StandInTag keys = connectedAtTheStart();
        // from here on the test alone reports the signal
        keys.batteryPeriodMillis = Long.MAX_VALUE;
        // A 300 ms pause lets reports already on their way arrive before the test takes over.
        Phone.waitFor(() -> false, 300);
        ariTag tag = first();
        tag.mAlertLoss = true;

        // With the -90 level: one reading at -91 gives ORANGE, -85 returns to GREEN, and two weak
        // readings in a row, -91 then -90, give RED.
        tag.updateRSSI(-91);
        assertEquals(ORANGE, tag.mCondition);
        tag.updateRSSI(-85);
        assertEquals(GREEN, tag.mCondition);
        tag.updateRSSI(-91);
        tag.updateRSSI(-90);
        assertEquals(RED, tag.mCondition);
        await(() -> notifications().size() == 1 && keys.beeping);

        // During a link-loss alarm the button cancels the notification instead of ringing the
        // phone, so no player is created.
        keys.pressButton();
        await(() -> notifications().size() == 0);
        assertTrue(players.isEmpty());

        // Leaving RED needs a stronger signal: -80 stays RED and only -79 returns to GREEN, which
        // also stops the beep.
        tag.updateRSSI(-80);
        assertEquals(RED, tag.mCondition);
        tag.updateRSSI(-79);
        assertEquals(GREEN, tag.mCondition);
        await(() -> !keys.beeping);
    }
}
