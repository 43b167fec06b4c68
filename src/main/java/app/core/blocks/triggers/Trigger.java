package app.core.blocks.triggers;

/**
 * Something that happened and is posted on the app's EventBus. GlobalEvents offers every posted
 * Trigger to the event block of each enabled event run (EventBlock.evaluate).
 */
public class Trigger {
}
