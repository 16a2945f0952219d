package com.galdalio.broadcaster;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private Host host;

  @Before
  public void setUp() throws Exception {
    host = new Host(folder.getRoot());
  }

  @After
  public void tearDown() throws Exception {
    host.server.close();
  }

  @Test
  public void logsInWithTheRightPassword() {
    final ActivityController<Broadcaster> controller = Robolectric.buildActivity(Broadcaster.class).setup();
    final TextView status = controller.get().findViewById(R.id.broadcaster_status_textview);
    Host.logIn("secret");
    Host.waitFor(() -> status.getText().toString().equals("Connected"));
    controller.destroy();
  }
}
