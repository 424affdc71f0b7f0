package com.lantezo.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Rules under the stall lists and price fields: local cache, server fields, seeds, money text. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static String all(Store.Stall s) {
        String t = s.id + "|" + s.name + "|" + s.phone + "|" + s.lat + "|" + s.lon + "|" + s.open;
        for (Store.MenuItem i : s.items) t += "; " + i.sid + "|" + i.name + "|" + i.price + "|" + i.qty + "|" + i.allPhotos() + "|" + i.photoUri2 + "|" + i.pay + "|" + i.category;
        return t;
    }

    @Test public void stallsSurviveTheCacheAndServerFieldsAreRead() throws Exception {
        Store.Stall s = new Store.Stall();
        s.id = "uji-promo-1"; s.phone = "0824"; s.lat = -6.9; s.lon = 107.6; s.open = true;
        Store.MenuItem m = new Store.MenuItem("Es Teh", 4000, 5, "content://a", "QRIS");
        m.sid = 7; m.category = "Minuman";
        s.items.add(m);
        Store.upsert(ctx, s);
        s.name = "Uji Promo Warung";
        Store.upsert(ctx, s);
        assertEquals("uji-promo-1|Uji Promo Warung|0824|-6.9|107.6|true; 7|Es Teh|4000|5|[content://a]|null|QRIS|Minuman", all(Store.getStall(ctx, "uji-promo-1")));

        assertEquals("d9|N||1.5|2.5|true; 5|Bakso|15000|3|[http://x/1]|null|Tunai|Menu Utama; 6||0|0|[http://x/2]|http://x/2|QRIS|Menu Utama",
                all(Store.Stall.fromServer(new JSONObject("{device_id:'d9', name:'N', phone:'null', lat:1.5, lon:2.5, open:1, items:["
                + "{id:5, name:'Bakso', price:15000, qty:3, photo_url:'http://x/1', photo_url2:null, photo_url3:'null', category:''},"
                + "{id:6, photo_url:'', photo_url2:'http://x/2', pay:'QRIS', category:'null'}]}"))));
    }

    @Test public void seedsAreAddedOnceOnly() {
        Store.ensureSeeds(ctx, -6.9, 107.6);
        Store.ensureSeeds(ctx, -6.9, 107.6);
        assertEquals(3, Store.getStalls(ctx).size());
        Store.replaceAll(ctx, List.of());
        Store.ensureSeeds(ctx, 1, 1);
        assertTrue(Store.getStalls(ctx).isEmpty());
    }

    @Test public void moneyFieldGroupsThousandsKeepsDigitsOnlyAndCapsTheLength() {
        EditText e = new EditText(ctx);
        MoneyText.attach(e);
        e.setText("15000");
        assertEquals("15.000", e.getText().toString());
        e.setText("Rp 1a2b3");
        assertEquals("123", e.getText().toString());
        e.setText("12345678901234");
        assertEquals("123.456.789.012", e.getText().toString());
        assertEquals(123456789012L, MoneyText.value(e));
    }
}
