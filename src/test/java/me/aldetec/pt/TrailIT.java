/*
 * Integration test that loads the plug-in jar named by the plugin.jar system property with the
 * real SimplePluginManager and JavaPluginLoader behind a mocked CraftServer, then fires a
 * ProjectileLaunchEvent. It advances a real CraftScheduler one tick at a time and decodes the
 * particle packets recorded on each mocked player connection. The server, plug-in manager and
 * plug-in are static and set up once. Each test gets a fresh scheduler, players and projectile,
 * and launches before any call to tick().
 */
package me.aldetec.pt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.when;

import io.netty.buffer.Unpooled;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.EnumParticle;
import net.minecraft.server.v1_8_R3.Packet;
import net.minecraft.server.v1_8_R3.PacketDataSerializer;
import net.minecraft.server.v1_8_R3.PlayerConnection;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R3.scheduler.CraftScheduler;
import org.bukkit.entity.Projectile;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.invocation.Invocation;

/**
 * Loads the packaged plug-in with the server's own plug-in manager and loader, launches a projectile
 * through it and drives the trail with the server's own scheduler; the server, two online players and
 * the projectile are mocks.
 */
class TrailIT {

    /**
     * Static because Bukkit accepts a server only once, so every test shares this mock and
     * re-stubs what changes per test.
     */
    static final CraftServer server = mock(CraftServer.class);
    static SimplePluginManager plugins;
    static Plugin plugin;

    /**
     * JUnit makes a new instance per test, so tasks scheduled in earlier tests never run on this
     * scheduler.
     */
    final CraftScheduler scheduler = new CraftScheduler();
    final List<PlayerConnection> connections = new ArrayList<>();
    final Projectile projectile = mock(Projectile.class);
    /**
     * Passed to the heartbeat as the current tick; it starts at 0, so the first heartbeat is tick
     * 1.
     */
    int tick;

    @BeforeAll
    static void enablePlugin() throws Exception {
        // Stubbed before the manager is built, because the manager logs through the server logger.
        when(server.getLogger()).thenReturn(Logger.getLogger("server"));
        plugins = new SimplePluginManager(server, null);
        when(server.getPluginManager()).thenReturn(plugins);
        Bukkit.setServer(server);
        plugins.registerInterface(JavaPluginLoader.class);
        plugin = plugins.loadPlugin(new File(System.getProperty("plugin.jar")));
        plugins.enablePlugin(plugin);
    }

    @BeforeEach
    void launchWithTwoPlayersOnline() {
        // Re-stubbed each test because the server mock is static and the scheduler field is not.
        when(server.getScheduler()).thenReturn(scheduler);
        List<CraftPlayer> players = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            CraftPlayer player = mock(CraftPlayer.class);
            EntityPlayer handle = mock(EntityPlayer.class);
            // A plain field assignment, not a stub, since playerConnection is a public field that
            // Mockito cannot intercept.
            handle.playerConnection = mock(PlayerConnection.class);
            when(player.getHandle()).thenReturn(handle);
            players.add(player);
            connections.add(handle.playerConnection);
        }
        // doAnswer is used because thenReturn will not accept a List<CraftPlayer> for the
        // wildcard-typed collection getOnlinePlayers returns.
        doAnswer(invocation -> players).when(server).getOnlinePlayers();
        when(projectile.getLocation()).thenReturn(new Location(null, 10, 64, 2));
        // Sent through the manager so it reaches whatever listener the plug-in registered when
        // enabled.
        plugins.callEvent(new ProjectileLaunchEvent(projectile));
    }

    /** Runs one server tick and gives, for each player, the packets sent to it, as the client reads them. */
    List<List<String>> tick() throws Exception {
        scheduler.mainThreadHeartbeat(++tick);
        List<List<String>> sent = new ArrayList<>();
        for (PlayerConnection connection : connections) {
            List<String> packets = new ArrayList<>();
            // Each recorded call is treated as a packet send. The packet is re-serialised and read
            // back in wire order: particle id, long-distance flag, x, y and z, three offsets,
            // speed and count. The trailing readable byte count is 0 when no extra data follows.
            for (Invocation sendPacket : mockingDetails(connection).getInvocations()) {
                PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
                sendPacket.<Packet<?>>getArgument(0).b(data);
                packets.add(EnumParticle.a(data.readInt()) + " " + data.readBoolean() + " " + data.readFloat() + " "
                        + data.readFloat() + " " + data.readFloat() + " " + data.readFloat() + " " + data.readFloat()
                        + " " + data.readFloat() + " " + data.readFloat() + " " + data.readInt() + " " + data.readableBytes());
            }
            sent.add(packets);
            // Cleared so the next tick reports only its own packets.
            clearInvocations(connection);
        }
        return sent;
    }

    static String particle(EnumParticle type, double x, double y, double z) {
        // The float casts match the packet's float precision. The expected packet has zero
        // offsets, zero speed, count 0 and no trailing bytes.
        return type + " true " + (float) x + " " + (float) y + " " + (float) z + " 0.0 0.0 0.0 0.0 0 0";
    }

    @Test
    void serverEnablesThePluginAsTheListenerOfLaunches() throws Exception {
        assertSame(plugin, HandlerList.getRegisteredListeners(plugin).get(0).getListener());
        assertFalse(tick().get(0).isEmpty());
    }

    @Test
    void everyTickEachPlayerGetsBothStrandsTenTimesForEachPlayer() throws Exception {
        // Two z values show the trail follows getLocation each tick. z also serves as the angle,
        // so for z=2 CRIT lands near (9.834, 64.364) and CRIT_MAGIC at the opposite point near
        // (10.166, 63.636).
        for (double z : new double[] {2, 3}) {
            when(projectile.getLocation()).thenReturn(new Location(null, 10, 64, z));
            // The 20 copies are 10 per online player times 2 players. Each player receives 40
            // packets per tick: 20 CRIT followed by 20 CRIT_MAGIC.
            List<String> expected = new ArrayList<>(Collections.nCopies(20,
                    particle(EnumParticle.CRIT, 10 + 0.4 * Math.cos(z), 64 + 0.4 * Math.sin(z), z)));
            expected.addAll(Collections.nCopies(20,
                    particle(EnumParticle.CRIT_MAGIC, 10 - 0.4 * Math.cos(z), 64 - 0.4 * Math.sin(z), z)));
            assertEquals(Collections.nCopies(2, expected), tick());
        }
    }

    @Test
    void deadProjectileGetsOneLastTickThenNone() throws Exception {
        when(projectile.isDead()).thenReturn(true);
        assertLastTickThenNone();
    }

    @Test
    void projectileOnTheGroundGetsOneLastTickThenNone() throws Exception {
        when(projectile.isOnGround()).thenReturn(true);
        assertLastTickThenNone();
    }

    @Test
    void projectileDeadAndOnTheGroundGetsOneLastTickThenNone() throws Exception {
        when(projectile.isDead()).thenReturn(true);
        when(projectile.isOnGround()).thenReturn(true);
        assertLastTickThenNone();
    }

    /** Also checks that the task logs no exception, which the scheduler would catch. */
    void assertLastTickThenNone() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        plugin.getLogger().addHandler(handler);
        // 40 is 2 strands × 10 × 2 players, still sent on the tick that first sees the projectile
        // dead or grounded. The tick after that sends nothing to either player.
        assertEquals(40, tick().get(0).size());
        assertEquals(Collections.nCopies(2, Collections.emptyList()), tick());
        // Removed before flushing so later tests cannot write into this buffer. The flush is
        // needed because StreamHandler buffers its output.
        plugin.getLogger().removeHandler(handler);
        handler.flush();
        assertEquals("", log.toString());
    }
}
