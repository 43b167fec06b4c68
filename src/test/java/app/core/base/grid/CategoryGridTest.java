package app.core.base.grid;

import app.FxTestSupport;
import app.core.editor.actions.ActionCatalog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The category grid filters catalog entries by its search text; Enter picks the first match.
 */
@Timeout(60)
class CategoryGridTest {

    @Test
    void searchFiltersAndApplyPicksFirstMatch() {
        AtomicReference<ViewAction> chosen = new AtomicReference<>();
        FxTestSupport.run(() -> {
            CategoryGrid grid = new CategoryGrid(1, 1, null, new CategoryGrid.GridListener() {
                @Override
                public void entryChosen(ViewAction entry) {
                    chosen.set(entry);
                }
            });
            // An empty search lists the whole catalog, and a new grid starts unfiltered.
            int all = ActionCatalog.find(1, "").list().size();
            assertEquals(all, grid.getShownEntries().size());

            grid.setSearchText("HTTP");
            List<ViewAction> shown = grid.getShownEntries();
            assertFalse(shown.isEmpty());
            assertTrue(shown.size() < all);
            // Matching ignores case and is checked against each entry's text.
            shown.forEach(e -> assertTrue(e.toString().toLowerCase().contains("http"), e.toString()));

            // Applying the search picks the first shown entry, as Enter does.
            grid.applySearch();
            assertEquals(shown.get(0), chosen.get());

            // This needs at least two matches; the allowed ids narrow the entries that the search
            // shows.
            grid.setAllowedIds(List.of(shown.get(1).getId()));
            assertEquals(List.of(shown.get(1)), grid.getShownEntries());

            // Null lifts the id restriction; clearState then empties the search and the selection.
            grid.setAllowedIds(null);
            grid.clearState();
            assertEquals("", grid.getSearchField().getText());
            assertEquals(all, grid.getShownEntries().size());
            assertNull(grid.getSelected());
        });
    }
}
