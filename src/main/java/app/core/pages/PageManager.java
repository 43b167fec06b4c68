package app.core.pages;

import app.core.common.AppDirectories;
import app.core.logging.Logger;
import app.core.model.Page;
import app.frames.Messages;
import app.pro.Popups;
import app.pro.license.StreamSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The button pages: one JSON file per page in the pages folder. It loads them, saves a page after
 * each change and creates a first page when there is none. More than two pages and grid sizes
 * other than 4 x 2 are Pro features.
 */
public class PageManager {

    /** Pages allowed without a licence. */
    public static final int FREE_PAGES = 2;

    private static PageManager instance;

    private final List<Page> pages = new ArrayList<>();
    private boolean loaded;

    public static synchronized PageManager getInstance() {
        if (instance == null) {
            instance = new PageManager();
        }
        return instance;
    }

    public static PageManager get() {
        return getInstance();
    }

    /**
     * Re-reads every page file; when the folder holds none, a first page is created and saved.
     */
    public synchronized void load() {
        // Clears first so a reload does not duplicate pages; unreadable files are logged and
        // skipped, not fatal.
        pages.clear();
        File[] files = folder().listFiles((d, n) -> n.endsWith(".json"));
        if (files != null) {
            for (File f : files) {
                try {
                    pages.add(Page.fromJson(new JSONObject(Files.readString(f.toPath(), StandardCharsets.UTF_8))));
                } catch (Exception e) {
                    Logger.getInstance().error("Pages", "Could not read page " + f.getName() + ": " + e.getMessage());
                }
            }
        }
        // Pages follow their stored order. listFiles() gives no defined order.
        pages.sort(Comparator.comparingInt(Page::getOrder));
        // Marked loaded even when every file failed, so a read error is not retried on each
        // access.
        loaded = true;
        // Guarantees at least one page, which getFirstPage() relies on.
        if (pages.isEmpty()) {
            Page first = new Page(UUID.randomUUID().toString(), Messages.get("Pages.first_page_name"), 4, 2);
            pages.add(first);
            save(first);
        }
    }

    private void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    public synchronized List<Page> getPages() {
        ensureLoaded();
        // A copy, so callers cannot change the list; the Page objects themselves are shared.
        return new ArrayList<>(pages);
    }

    public synchronized int getPageCount() {
        ensureLoaded();
        return pages.size();
    }

    /** @return the page with this id, or null */
    public synchronized Page getPage(String pageId) {
        ensureLoaded();
        for (Page p : pages) {
            if (p.getId().equals(pageId)) {
                return p;
            }
        }
        return null;
    }

    /** @return the first page (there is always one) */
    public synchronized Page getFirstPage() {
        ensureLoaded();
        return pages.get(0);
    }

    /**
     * Adds and saves a new 4 x 2 page. Beyond {@link #FREE_PAGES} pages this goes through the
     * licence gate: without a licence the upgrade message is shown and null returned.
     */
    public synchronized Page addPage(String name) {
        ensureLoaded();
        // Counts pages already present: the first two are free, and adding a third needs the
        // licence.
        if (pages.size() >= FREE_PAGES && !Popups.isAllowed(1, StreamSettings.multiplePages())) {
            Popups.show(3, StreamSettings.forFeature(StreamSettings.multiplePages())
                    .withMessage(Messages.get("ProUpgrade.msg_multiple_pages_needs_pro")), false, false);
            return null;
        }
        Page page = new Page(UUID.randomUUID().toString(), name, 4, 2);
        // The list is sorted by order, so the last entry holds the highest. With the last at order
        // 3, the new page gets 4.
        page.setOrder(pages.isEmpty() ? 0 : pages.get(pages.size() - 1).getOrder() + 1);
        pages.add(page);
        save(page);
        return page;
    }

    /** Renames and saves a page. */
    public synchronized void renamePage(String pageId, String name) {
        Page page = getPage(pageId);
        if (page != null) {
            page.setName(name);
            save(page);
        }
    }

    /**
     * Changes and saves a page's grid size. Any size other than the free 4 x 2 goes through the
     * licence gate: without a licence the upgrade message is shown and false returned.
     */
    public synchronized boolean setGridSize(String pageId, int columns, int rows) {
        Page page = getPage(pageId);
        // Unknown pages and sizes below 1 x 1 are rejected before the licence check, so no upgrade
        // message is shown for them.
        if (page == null || columns < 1 || rows < 1) {
            return false;
        }
        // Only exactly 4 columns by 2 rows is free; 2 x 4 or 4 x 3 needs the licence.
        if (!(columns == 4 && rows == 2) && !Popups.isAllowed(1, StreamSettings.gridSize())) {
            Popups.show(3, StreamSettings.forFeature(StreamSettings.gridSize())
                    .withMessage(Messages.get("ProUpgrade.msg_change_grid_size_needs_pro")), false, false);
            return false;
        }
        page.setSize(columns, rows);
        save(page);
        return true;
    }

    /** Deletes a page and its file; the last page is kept. */
    public synchronized boolean deletePage(String pageId) {
        Page page = getPage(pageId);
        // Keeping the last page keeps getFirstPage() valid.
        if (page == null || pages.size() <= 1) {
            return false;
        }
        pages.remove(page);
        // The page leaves memory even when the file delete fails; the result reports only the file
        // delete.
        return pageFile(pageId).delete();
    }

    /** Writes the page's file. */
    public synchronized void save(Page page) {
        try {
            // Overwrites the file named by the page id. Write errors are logged, not thrown, so
            // callers are not told.
            Files.writeString(pageFile(page.getId()).toPath(), page.toJson().toString(2), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.getInstance().error("Pages", "Could not save page " + page.getId() + ": " + e.getMessage());
        }
    }

    private static File folder() {
        File f = new File(AppDirectories.getPagesFolder());
        // Creates the folder on every access, so loading and saving work before it exists.
        f.mkdirs();
        return f;
    }

    private static File pageFile(String pageId) {
        return new File(folder(), pageId + ".json");
    }
}
