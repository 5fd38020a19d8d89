package garsavik.myduino;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

    @Test
    public void opensWithTheWholeHomeInItsTabs() throws Exception {
        MainActivity main = openApp();
        assertEquals(Arrays.asList("Living room lamp", "Bedroom dimmer"), rows(main));

        selectTab(main, 1);
        assertEquals(Arrays.asList("Good night"), rows(main));

        selectTab(main, 2);
        assertEquals(Arrays.asList("Good night"), rows(main));

        selectTab(main, 3);
        assertEquals(Arrays.asList("Door sensor"), rows(main));
        await("the weather", () -> "21.5".equals(((TextView) main.findViewById(R.id.temperature_value)).getText().toString()));
    }
}
