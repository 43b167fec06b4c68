package app.screens.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.actions.control.values.SingleValueAction;
import app.core.editor.actions.Action;
import app.core.flow.ResultSink;
import app.core.engine.runtime.ExecutionManagerTest.Rec;
import app.core.states.StateChange;
import app.core.values.ValueStore;
import app.http.EventBus;
import app.model.events.EventRun;
import app.plugins.event.PluginEvent;
import app.plugins.triggers.PluginTrigger;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.List;

import org.junit.jupiter.api.Test;

class GlobalEventsTest {

    /**
     * Builds a run in queue lane 2. Its trigger list logs the tag and its cooldown list logs the
     * tag plus "-cd".
     */
    private static EventRun run(PluginEvent event, String tag, long cooldown) {
        return new EventRun(GlobalEvents.newId(), "run " + tag, "Ev", event,
                new ArrayList<Action>(List.of(new Rec(tag))), new ArrayList<Action>(List.of(new Rec(tag + "-cd"))), cooldown, 2);
    }

    /**
     * Waits at most about 5 s (100 × 50 ms) for the log to reach the size. It then waits 100 ms
     * more, so an unwanted extra entry also shows before the assertion.
     */
    private static void awaitLog(int size) throws InterruptedException {
        for (int i = 0; i < 100 && Rec.LOG.size() < size; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
    }

    @Test
    void postedTriggerRunsTheMatchingRunAndItsCooldownList() throws Exception {
        GlobalEvents.init();
        Rec.LOG.clear();
        PluginEvent ev = new PluginEvent();
        ev.setEventId("test.ping");
        // With a 60 s cooldown, a second matching trigger arrives inside it and runs the cooldown
        // list, not the trigger list.
        EventRun r = run(ev, "ping", 60_000);
        GlobalEvents.put(r);
        EventRun off = run(ev, "off", 0);
        // A disabled run on the same event must log nothing.
        off.setEnabled(false);
        GlobalEvents.put(off);

        // "TEST.PING" fires the run, so event ids match whatever their case. "test.ping" lands in
        // the cooldown and logs "ping-cd". "other" matches no run.
        EventBus.getInstance().post(new PluginTrigger("TEST.PING"));
        EventBus.getInstance().post(new PluginTrigger("test.ping"));
        EventBus.getInstance().post(new PluginTrigger("other"));
        awaitLog(2);
        assertEquals(List.of("ping", "ping-cd"), Rec.LOG);
        GlobalEvents.remove(r.getId());
        GlobalEvents.remove(off.getId());
    }

    @Test
    void changingAValuePostsStateChangeAndFiresTheRun() throws Exception {
        GlobalEvents.init();
        Rec.LOG.clear();
        List<StateChange> seen = new ArrayList<>();
        // Keeps only the changes of ge.state, since other tests post on the same bus.
        Object listener = new Object() {
            @Subscribe
            public void on(StateChange c) {
                if (c.getStateId().equals("ge.state")) {
                    seen.add(c);
                }
            }
        };
        EventBus.getInstance().register(listener);
        PluginEvent ev = new PluginEvent();
        ev.setValueStateId("ge.state");
        ev.setValue("go");
        EventRun r = run(ev, "state", 0);
        GlobalEvents.put(r);

        // The nanoTime suffix makes this first value differ from whatever an earlier run left, so
        // it is a real change. Setting "go" then fires the run. The repeated "go" changes nothing,
        // so it posts no StateChange and starts no second run.
        ValueStore.getInstance().set("ge.state", "stop" + System.nanoTime());
        ValueStore.getInstance().set("ge.state", "go");
        ValueStore.getInstance().set("ge.state", "go");
        awaitLog(1);
        EventBus.getInstance().unregister(listener);
        GlobalEvents.remove(r.getId());
        assertEquals(2, seen.size());
        assertEquals("ge.state", seen.get(1).getStateId());
        assertEquals("go", seen.get(1).getValue());
        assertEquals(List.of("state"), Rec.LOG);
    }

    @Test
    void savedRunsLoadWithEventAndLists() {
        PluginEvent ev = new PluginEvent();
        ev.setEventId("saved.ev");
        EventRun r = run(ev, "saved", 1500);
        r.setEnabled(false);
        GlobalEvents.put(r);
        // The run was put and then loaded back. Every field must return, including the disabled
        // flag, the lane and both action lists.
        GlobalEvents.load();
        EventRun back = GlobalEvents.findRun(r.getId());
        GlobalEvents.remove(r.getId());
        assertEquals("run saved", back.getName());
        assertEquals("Ev", back.getEventName());
        assertEquals(1500, back.getCooldownMillis());
        assertEquals(2, back.getQueueLane());
        assertEquals(false, back.isEnabled());
        assertEquals("saved.ev", ((PluginEvent) back.getAction()).getEventId());
        assertEquals("saved-cd", ((Rec) back.getCooldownActions().get(0)).getValue());
        assertTrue(back.getTriggerActions().get(0) instanceof Rec);
    }

    @Test
    void runsInOneQueueLaneWaitForEachOtherNotQueuedRunsDoNot() throws Exception {
        GlobalEvents.init();
        Rec.LOG.clear();
        CountDownLatch release = new CountDownLatch(1);
        Action hold = new SingleValueAction() {
            @Override
            public void execute(ResultSink sink) {
                try {
                    // The wait is bounded, so a missed countDown ends the held run after 5 s
                    // instead of hanging the test.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the catch cleared.
                    Thread.currentThread().interrupt();
                }
                Rec.LOG.add("held");
            }
        };
        PluginEvent ev = new PluginEvent();
        ev.setEventId("test.lane");
        EventRun first = new EventRun(GlobalEvents.newId(), "first", "Ev", ev, new ArrayList<Action>(List.of(hold)),
                new ArrayList<Action>(), 0, 7);
        GlobalEvents.put(first);
        EventRun second = new EventRun(GlobalEvents.newId(), "second", "Ev", ev,
                new ArrayList<Action>(List.of(new Rec("second"))), new ArrayList<Action>(), 0, 7);
        GlobalEvents.put(second);
        EventRun free = new EventRun(GlobalEvents.newId(), "free", "Ev", ev,
                new ArrayList<Action>(List.of(new Rec("free"))), new ArrayList<Action>(), 0, -1);
        GlobalEvents.put(free);

        EventBus.getInstance().post(new PluginTrigger("test.lane"));
        // Only "free" may log while "first" holds lane 7. "second" is in the same lane, so it
        // waits behind it.
        awaitLog(1);
        List<String> whileHeld = new ArrayList<>(Rec.LOG);
        release.countDown();
        awaitLog(3);
        GlobalEvents.remove(first.getId());
        GlobalEvents.remove(second.getId());
        GlobalEvents.remove(free.getId());
        assertEquals(List.of("free"), whileHeld);
        // After the release, lane 7 runs in order: "held" and then "second".
        assertEquals(List.of("free", "held", "second"), Rec.LOG);
    }
}
