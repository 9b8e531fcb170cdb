/*
 * Agent window with one Spawn button that fills the blackboard with test mobs. Each click writes
 * 50 pairs of mobs: a textFromUser mob and a textForUser mob, both with the slot utterance set to
 * foo followed by the loop index. main connects a new spawner over XML on TCP to localhost on the
 * default port, and then initializes it.
 */
package unsw.cse.mica.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.agent.GUIAgent;
import unsw.cse.mica.agent.XMLOverTCPAgentTransport;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.util.ListProperties;
import unsw.cse.mica.util.MicaConstants;
import unsw.cse.mica.util.MicaProperties;

public class MobSpawner extends GUIAgent {
 
  public void init(MicaProperties properties) throws MicaException {
    properties.replace("name", "Spawner");
    super.init(properties);
  }

  public void createComponents(MicaProperties properties) {
    JButton spawnButton = new JButton("Spawn");
    spawnButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
      try {
        // i runs from 0 to 49, giving 100 writes per click. The catch is outside the loop, so the
        // first failed write ends the whole batch.
        for (int i=0; i<50; i++) {
          Mob textFromUserMob = new Mob("textFromUser");
          textFromUserMob.addSlot("utterance", "foo " + i);
          at.writeMob(textFromUserMob);
          Mob textForUserMob = new Mob("textForUser");
          textForUserMob.addSlot("utterance", "foo " + i);
          at.writeMob(textForUserMob);
        }
      }
      catch (MicaException ex) {
        ex.printStackTrace();
      }
      }
    });
    frame.add(spawnButton);
  }

  public static void main(String [ ] args) throws Exception {
    MobSpawner spawner = new MobSpawner();
    new XMLOverTCPAgentTransport(spawner, "localhost", MicaConstants.DEFAULT_PORT);
    spawner.init(new ListProperties());
  }
  
}
