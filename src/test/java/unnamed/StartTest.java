package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
   @Test
   public void reachesMainMenu() throws Exception {
      Phone phone = Phone.start();
      phone.waitFor(2, 20000);
      phone.press(-5);
      phone.waitFor(4, 5000);
      assertEquals(4, phone.canvas.state);
   }
}
