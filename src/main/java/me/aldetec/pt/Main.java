/*
 * Draws a spiralling particle trail behind every launched projectile. Each launch starts a
 * repeating scheduler task that, on every run, reads the projectile's position and sends two
 * particle packets to every online player, one on each side of a small circle. The task is stored
 * in a map keyed by the projectile, so the task can later find and cancel itself once the
 * projectile is dead or on the ground.
 */
package me.aldetec.pt;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.v1_8_R3.EnumParticle;
import net.minecraft.server.v1_8_R3.PacketPlayOutWorldParticles;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class Main extends JavaPlugin implements Listener {

    /**
     * Links each projectile to its own trail task; an entry lives from launch until the task sees
     * the projectile dead or grounded, then it is removed.
     */
    private Map<Projectile, BukkitTask> tasks = new HashMap<Projectile, BukkitTask>();

    @Override
    public void onEnable() {
        // The plugin registers itself as its own listener so trail is called for every projectile
        // launch.
        Bukkit.getPluginManager().registerEvents(this, this);
    }
    
    @EventHandler
    public void trail(ProjectileLaunchEvent e) {
    	// The task is only put in the map after runTaskTimer returns, and the cancel checks below
    	// find it through this map.
    	this.tasks.put(e.getEntity(), new BukkitRunnable() {
			
			   @Override
               public void run() {
				 		// Both particles sit on a circle of this radius around the projectile's
				 		// position.
				 		final double radius = 0.4; // Radius in meters
						for (Player players : Bukkit.getOnlinePlayers()) {
								
								// Each outer pass rebuilds the same packet, and the inner loop
								// sends it ten times to every player, so with 3 players online
								// each one gets 30 copies per pass.
								Projectile projectile = e.getEntity();
		                        Location loc = projectile.getLocation();
		                        double z = loc.getZ();
		                        // The projectile's z coordinate is used as the angle, so the
		                        // offset turns as the projectile moves along z; at z = 0 this
		                        // gives x = 0.4 and y = 0.
		                        double x = radius * Math.cos(z);  //  =  R  cos(phi)     here the xposition
		                        double y = radius * Math.sin(z);
		                        
		                        // The true flag sends the particle to far-away clients, and the
		                        // zero offsets and speed place it at the computed point.
		                        PacketPlayOutWorldParticles particle = new PacketPlayOutWorldParticles(
		                                EnumParticle.CRIT,
		                                true,
		                                (float)(loc.getX() + x),
		                                (float)(loc.getY() + y),
		                                (float)loc.getZ(),
		                                0F,
		                                0F,
		                                0F,
		                                0F,
		                                0);
		                        
		                        for (Player all : Bukkit.getOnlinePlayers()) {
		                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
		                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
		                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
		                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
		                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
		                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
		                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
		                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
		                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
		                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
		                        }
		                        
								
						}
						// A second particle type is drawn at the opposite point of the same
						// circle.
						for (Player players : Bukkit.getOnlinePlayers()) {
							Projectile projectile = e.getEntity();
	                        Location loc = projectile.getLocation();
	                        double z = loc.getZ();
	                        double x = radius * Math.cos(z);  //  =  R  cos(phi)     here the xposition
	                        double y = radius * Math.sin(z);
	                        
	                        // Negating both offsets mirrors the first particle through the
	                        // projectile's position; at z = 0 the CRIT particle sits at X + 0.4
	                        // and this one at X - 0.4.
	                        PacketPlayOutWorldParticles particle = new PacketPlayOutWorldParticles(
	                                EnumParticle.CRIT_MAGIC,
	                                true,
	                                (float)(loc.getX() + -x),
	                                (float)(loc.getY() + -y),
	                                (float)loc.getZ(),
	                                0F,
	                                0F,
	                                0F,
	                                0F,
	                                0);
	                        
	                        // The same ten sends to every player as above.
	                        for (Player all : Bukkit.getOnlinePlayers()) {
	                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
	                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
	                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
	                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
	                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
	                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
	                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
	                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
	                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
	                            ((CraftPlayer)all).getHandle().playerConnection.sendPacket(particle);
	                        }
	                       
						}
						// The trail stops when the projectile is dead; the entry is also removed
						// so the map does not keep finished projectiles.
						if (e.getEntity().isDead()) {
							 	BukkitTask task = tasks.get(e.getEntity());
		                        task.cancel();
		                        tasks.remove(e.getEntity());
		                        }
						
						else if (e.getEntity().isOnGround()) {
						 	// A projectile resting on the ground gets the same cancel and removal
						 	// as a dead one.
						 	BukkitTask task = tasks.get(e.getEntity());
	                        task.cancel();
	                        tasks.remove(e.getEntity());
	                        }
								                        }
    			}

    	 .runTaskTimer(this, 0, 0));
    	}

}
