/*
 * Spawns two bots with the plugin's spawn command and checks each one's current and maximum health
 * and how far it stands from Steve.
 */
package com.albemex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.attribute.Attribute;
import org.junit.jupiter.api.Test;
import standin.StandInMannequin;

class SpawnTest extends ServerTest {
    @Test
    void spawnPutsNamedBotsWithFortyHealthNearThePlayer() {
        spawn(2);
        for (String name : new String[] {"RaccoonBot1", "RaccoonBot2"}) {
            StandInMannequin bot = bot(name);
            assertEquals(40.0, bot.getHealth());
            assertEquals(40.0, bot.getAttribute(Attribute.MAX_HEALTH).getValue());
            // Steve stands at 0.5 64 0.5, so each bot must land within 1.6 blocks of that point.
            assertTrue(bot.getLocation().distance(steve.getLocation()) <= 1.6, name + " near Steve");
        }
    }
}
