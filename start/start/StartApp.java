/*
 * Renders the launcher screen and one placed widget to PNG files and prints the visible text of
 * each. It registers ContactsProviderStub, fills it from a contacts text file through
 * loadContacts, then builds MainActivity and saves its decor view. Next it places a widget and
 * closes its Preferences screen with back. It then creates and binds GridWidgetService and takes a
 * factory for that widget, running onCreate and onDataSetChanged before asking for items. The
 * items are turned into real views and put on the widget's grid through a local adapter before the
 * widget is saved and printed.
 */
package start;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import app.dialer.widget.ContactTag;
import app.dialer.widget.ContactsRemoteViewsFactory;

import com.meltara.dialerwidget.GridWidgetService;
import com.meltara.dialerwidget.MainActivity;
import com.meltara.dialerwidget.MainWidgetProvider;
import com.meltara.dialerwidget.Preferences;
import com.meltara.dialerwidget.R;

import devices.ContactsProviderStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Starts the app in its host, Robolectric, as a device would: the launcher opens MainActivity, a widget is placed
 * through AppWidgetManager and its contact grid is filled by GridWidgetService's factory. What the screens show is
 * written to target/start/*.png and printed. Run with the README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // The path is relative to the working directory, and the provider must be registered
        // before the first insert.
        loadContacts(context, "stubs/devices/contacts.txt");
        File out = new File("target/start");
        // mkdirs does nothing if the folder already exists, and earlier pictures are overwritten.
        out.mkdirs();

        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = launcher.getWindow().getDecorView();
        save(screen, 480, 800, new File(out, "launcher.png"));
        System.out.println("== Launcher screen (target/start/launcher.png)");
        printTexts(screen);

        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = widgets.createWidget(MainWidgetProvider.class, R.layout.widget_grid_3);
        // the widget's configure activity opens as it is placed; the user keeps its settings with back
        Robolectric.buildActivity(Preferences.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
                .setup().get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        View widget = widgets.getViewFor(widgetId);

        // the home screen's part: fill the widget's grid from the factory that GridWidgetService hands out
        GridWidgetService service = Robolectric.setupService(GridWidgetService.class);
        service.onBind(new Intent(context, GridWidgetService.class));
        // The request names the placed widget and an empty typed number.
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra("DIALERNUMBER", ""));
        factory.onCreate();
        // getCount and getViewAt are called only after onCreate and onDataSetChanged. Each
        // RemoteViews is applied with no parent to make a real view.
        factory.onDataSetChanged();
        List<View> items = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            items.add(factory.getViewAt(i).apply(context, null));
        }
        ((AdapterView) widget.findViewById(R.id.grid_view)).setAdapter(new BaseAdapter() {
            public int getCount() {
                return items.size();
            }

            public Object getItem(int position) {
                return items.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return items.get(position);
            }
        });
        save(widget, 480, 800, new File(out, "widget.png"));
        System.out.println("== Widget " + widgetId + " (target/start/widget.png)");
        printTexts(widget);
        // printTexts finds no text for these numbers, so they are printed from the factory's
        // items, each cast to ContactTag.
        for (Object item : ((ContactsRemoteViewsFactory) factory).items) {
            ContactTag tag = (ContactTag) item;
            System.out.println("  grid item (drawn into its picture): " + tag.number);
        }
    }

    /** Each line: name;starred;number;number... */
    static void loadContacts(Context context, String path) throws IOException {
        // Blank lines and lines starting with # are skipped. A line Ann;1;555;666 becomes a
        // starred contact with two phone rows. split drops trailing empty fields, so Ann;0; gives
        // no phone rows. A line with fewer than two fields, or a starred value that is not a
        // number, throws.
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split(";");
            ContentValues contact = new ContentValues();
            contact.put("display_name", parts[0]);
            contact.put("starred", Integer.parseInt(parts[1]));
            long id = ContentUris.parseId(context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact));
            for (int i = 2; i < parts.length; i++) {
                ContentValues data = new ContentValues();
                data.put("contact_id", id);
                data.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                data.put("data1", parts[i]);
                // Each number gets phone type 2, the same type TestSupport.addContact uses.
                data.put("data2", 2);
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
            }
        }
    }

    static void printTexts(View view) {
        // An invisible or gone view ends the walk for its whole subtree; buttons are TextViews, so
        // their text is printed too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    static void save(View view, int width, int height, File file) throws IOException {
        // Both sizes are EXACTLY, so the view takes the picture's size whatever it asks for;
        // layout must come before draw so that children have their bounds.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect, and the stream is closed even
            // if writing fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
