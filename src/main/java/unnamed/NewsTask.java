package unnamed;

import com.syvirix.app.MainActivity;

import org.json.JSONObject;

/**
 * Tap on a home-page card or a library row, run through setClickAction. Kind 0 opens the sheet
 * of a "world" card, 1 a news article, 2 an upcoming game's hero sheet; any other kind asks
 * whether to remove the item.
 */
public final class NewsTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final JSONObject item;

    public NewsTask(MainActivity activity, JSONObject item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // A world item has no page of its own: the sheet shows its "world" art and the
                // status card (label, genre, developer, platforms, note).
                activity.showCardSheet("world", item.optString("slug"), item.optString("title"), item.optString("accent"), new CardViewBuilder(activity, item, 1));
                return;
            case 1:
                activity.showNewsSheet(item);
                return;
            case 2:
                activity.showHeroSheet(item);
                return;
            default:
                activity.showRemoveDialog(item);
                return;
        }
    }
}
