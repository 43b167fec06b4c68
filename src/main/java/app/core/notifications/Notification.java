package app.core.notifications;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An item of the notification center. The id keeps one notification per id; it is shown until
 * the end of its end date's day. A persistent notification stays in the list after it was read,
 * others go when the list is closed.
 */
public class Notification {

    private String id;
    /**
     * Title and message start as "" so a card never shows null text.
     */
    private String title = "";
    private String message = "";
    private Date startDate;
    private Date endDate;
    private int type;
    /**
     * Volatile because the list window sets it on the FX thread, while getCount may run on any
     * thread.
     */
    private volatile boolean read;
    private boolean persistent;
    private String source;
    /**
     * Copy-on-write because the timeout task removes options on the timer thread while the FX
     * thread iterates them to build cards.
     */
    private final List<NotificationOption> options = new CopyOnWriteArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** True once the end date's day is over; without an end date never. */
    public boolean isExpired() {
        if (endDate == null) {
            return false;
        }
        // Compares whole days in the system zone. An end date at any time today keeps the
        // notification until midnight; it counts as expired from the next day on.
        LocalDate lastDay = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return lastDay.isBefore(LocalDate.now());
    }

    public void setType(int type) {
        this.type = type;
    }

    /** 2 marks a warning. */
    public int getType() {
        return type;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isRead() {
        return read;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public void setOptions(List<NotificationOption> options) {
        // Copies into this object's own list, so later changes to the given list have no effect
        // here. A null list throws.
        this.options.clear();
        this.options.addAll(options);
    }

    public List<NotificationOption> getOptions() {
        return options;
    }
}
