package de.meltevo.free.titel;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import de.meltevo.free.AppTest;
import de.meltevo.free.R;
import de.meltevo.free.model.MediaInfo;

import org.junit.Test;

public class TitelTest extends AppTest {

    @Test
    public void titlesPageListsEverySongByTitle() throws Exception {
        TitelListFragment page = (TitelListFragment)page(main(), 3);
        ListView list = (ListView)page.getView().findViewById(R.id.titel_listview);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        assertEquals("Brandung", ((MediaInfo)list.getAdapter().getItem(0)).getName());
    }
}
