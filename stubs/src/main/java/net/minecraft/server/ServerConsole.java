// Stand-in for the server console: the commands of the stand-in's start (DESIGN.md "The start"), acting for players.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

final class ServerConsole {
    private static final Identifier KENNY = Identifier.fromNamespaceAndPath("kenny", "kenny");
    /** Each command with the number of words its line needs. */
    private static final Map<String, Integer> WORDS = Map.ofEntries(Map.entry("join", 2), Map.entry("leave", 2), Map.entry("tick", 2),
            Map.entry("time", 3), Map.entry("tp", 5), Map.entry("gamemode", 3), Map.entry("look", 2), Map.entry("sleep", 2), Map.entry("wake", 2),
            Map.entry("attack", 2), Map.entry("give", 3), Map.entry("hold", 3), Map.entry("kill", 2), Map.entry("respawn", 2), Map.entry("travel", 3),
            Map.entry("summon", 2), Map.entry("gamerule", 3), Map.entry("list", 1), Map.entry("save-all", 1), Map.entry("stop", 1));
    private final MinecraftServer server;

    ServerConsole(MinecraftServer server) {
        this.server = server;
    }

    /** Runs one line; a wrong line is answered with a message, while a failure inside the game is thrown. */
    void run(String line) {
        // Unlike Minecraft's commands, which Brigadier parses with typed arguments, the words here
        // are split on whitespace, players are named by name alone and coordinates are plain
        // numbers, so selectors such as @p or @a and relative ~ coordinates are not read.
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty()) return;
        if (!WORDS.containsKey(a[0])) {
            say("unknown command: " + a[0]);
            return;
        }
        if (a.length < WORDS.get(a[0])) {
            say("'" + a[0] + "' needs " + (WORDS.get(a[0]) - 1) + " argument(s)");
            return;
        }
        try {
            switch (a[0]) {
                case "join" -> {
                    if (server.getPlayerList().getPlayerByName(a[1]) != null) say(a[1] + " is already online");
                    else server.getPlayerList().join(a[1]);
                }
                case "leave" -> server.getPlayerList().remove(player(a[1]));
                case "tick" -> {
                    for (int i = (int) number(a[1]); i > 0 && server.isRunning(); i--) server.tick();
                }
                case "time" -> {
                    if (!a[1].equals("add")) throw new CommandError("time add N");
                    server.addTime((long) number(a[2]));
                    say("the clock is at " + clock());
                }
                case "tp" -> {
                    ServerPlayer player = player(a[1]);
                    player.teleportTo(number(a[2]), number(a[3]), number(a[4]));
                    say(a[1] + " is at " + MinecraftServer.at(player.blockPosition()));
                }
                case "gamemode" -> {
                    player(a[2]).setGameMode(gameType(a[1]));
                    say(a[2] + " is in " + a[1] + " mode");
                }
                case "look" -> look(player(a[1]));
                case "sleep" -> player(a[1]).startSleepInBed(player(a[1]).blockPosition());
                case "wake" -> player(a[1]).stopSleepInBed(true, true);
                case "attack" -> {
                    ServerPlayer player = player(a[1]);
                    Entity kenny = nearestKenny(player);
                    if (kenny == null) say("no Kenny in " + player.level().dimension().location());
                    else {
                        player.attack(kenny);
                        say(a[1] + " hits Kenny, " + health(kenny));
                    }
                }
                case "give" -> {
                    int count = a.length > 3 ? (int) number(a[3]) : 1;
                    player(a[1]).getInventory().add(stack(a[2], count));
                    say("gave " + count + " " + a[2] + " to " + a[1]);
                }
                case "hold" -> hold(player(a[1]), a[2]);
                case "kill" -> {
                    // Minecraft's kill takes an entity selector; here the word ender_dragon kills
                    // the End's live dragon, and any other word must name an online player.
                    if (a[1].equals("ender_dragon")) killDragon();
                    else player(a[1]).kill(player(a[1]).level());
                }
                case "respawn" -> {
                    ServerPlayer player = player(a[1]);
                    if (player.isAlive()) say(a[1] + " is alive");
                    else server.getPlayerList().respawn(player);
                }
                case "travel" -> player(a[1]).teleportTo(level(a[2]));
                case "summon" -> summon(a);
                case "gamerule" -> {
                    // Only mobGriefing is accepted, where Minecraft's gamerule command takes every
                    // rule; Boolean.parseBoolean turns any word but true (in any case) into false,
                    // where the real command rejects a value that is not a boolean.
                    if (!a[1].equals(GameRules.MOB_GRIEFING.id())) throw new CommandError("no game rule " + a[1]);
                    server.getGameRules().set(GameRules.MOB_GRIEFING, Boolean.parseBoolean(a[2]));
                    say("mobGriefing is " + server.getGameRules().get(GameRules.MOB_GRIEFING));
                }
                case "list" -> list();
                case "save-all" -> server.saveAll();
                case "stop" -> server.stop();
            }
        } catch (CommandError e) {
            say("cannot run '" + line.trim() + "': " + e.getMessage());
        }
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new CommandError("not a number: " + text);
        }
    }

    private static GameType gameType(String name) {
        try {
            return GameType.byName(name);
        } catch (IllegalArgumentException e) {
            throw new CommandError("no game mode " + name);
        }
    }

    private static void say(String text) {
        MinecraftServer.log("[server] " + text);
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new CommandError("no player " + name);
        return player;
    }

    private ServerLevel level(String name) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().location().getPath().equals(name) || level.dimension().location().toString().equals(name)) return level;
        }
        throw new CommandError("no dimension " + name);
    }

    private String clock() {
        long ticks = server.clockManager().getTotalTicks(server.overworldClock());
        return ticks + " (day " + (Math.floorDiv(ticks, 24000L) + 1) + ", time of day " + Math.floorMod(ticks, 24000L) + ")";
    }

    private static boolean isKenny(Entity entity) {
        return KENNY.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    private static Entity nearestKenny(ServerPlayer player) {
        Entity best = null;
        for (Entity entity : player.level().getAllEntities()) {
            if (isKenny(entity) && entity.isAlive() && (best == null || player.distanceToSqr(entity) < player.distanceToSqr(best))) best = entity;
        }
        return best;
    }

    /** Turns the player's head and body to the nearest Kenny's eyes. */
    private void look(ServerPlayer player) {
        Entity kenny = nearestKenny(player);
        if (kenny == null) {
            say("no Kenny in " + player.level().dimension().location());
            return;
        }
        Vec3 to = kenny.getEyePosition().subtract(player.getEyePosition());
        float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        float pitch = (float) Math.toDegrees(-Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)));
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
        player.setXRot(pitch);
        say(player.getName().getString() + " looks at Kenny " + MinecraftServer.at(kenny.blockPosition()));
    }

    /** ITEM or ITEM[custom_data={key:true,...}], as the game's give command writes it. */
    private static ItemStack stack(String spec, int count) {
        // Reads only boolean values inside custom_data, where Minecraft's give command reads any
        // SNBT value and any component.
        int bracket = spec.indexOf('[');
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(bracket < 0 ? spec : spec.substring(0, bracket)));
        if (item == null) throw new CommandError("unknown item " + spec);
        ItemStack stack = new ItemStack(item, count);
        if (bracket >= 0) {
            Matcher data = Pattern.compile("\\[custom_data=\\{(.*)}]").matcher(spec.substring(bracket));
            if (!data.matches()) throw new CommandError("only [custom_data={key:true}] is read");
            CompoundTag tag = new CompoundTag();
            for (String pair : data.group(1).split(",")) {
                String[] keyValue = pair.split(":");
                tag.putBoolean(keyValue[0].trim(), Boolean.parseBoolean(keyValue[1].trim()));
            }
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return stack;
    }

    /** A hotbar slot 0-8 is selected; "offhand" (or "head", "chest", "legs", "feet": putting armor on) swaps the main hand with that slot. */
    private void hold(ServerPlayer player, String slot) {
        if (slot.matches("offhand|head|chest|legs|feet")) {
            EquipmentSlot other = EquipmentSlot.valueOf(slot.toUpperCase(java.util.Locale.ROOT));
            ItemStack main = player.getItemBySlot(EquipmentSlot.MAINHAND);
            player.setItemSlot(EquipmentSlot.MAINHAND, player.getItemBySlot(other));
            player.setItemSlot(other, main);
        } else {
            int index = (int) number(slot);
            if (index < 0 || index > 8) throw new CommandError("slot 0-8, offhand, head, chest, legs or feet");
            player.getInventory().setSelectedSlot(index);
        }
        say(player.getName().getString() + " holds " + player.getItemBySlot(EquipmentSlot.MAINHAND) + " and, in the off hand, " + player.getItemBySlot(EquipmentSlot.OFFHAND)
                + "; wears " + player.getItemBySlot(EquipmentSlot.HEAD) + ", " + player.getItemBySlot(EquipmentSlot.CHEST) + ", "
                + player.getItemBySlot(EquipmentSlot.LEGS) + ", " + player.getItemBySlot(EquipmentSlot.FEET));
    }

    /** summon ender_dragon starts the End's fight; summon TYPE [X Y Z] puts any other entity in the overworld. */
    private void summon(String[] a) {
        // Minecraft's summon puts the entity at the given or relative coordinates, or at the
        // source's position, in the source's dimension, and allows any number of dragons; here an
        // entity without coordinates goes to x 0.5, z 0.5 on top of the heightmap, ender_dragon
        // always goes to the End 20 blocks higher, and a second live dragon is refused.
        boolean dragon = a[1].equals("ender_dragon");
        ServerLevel level = server.getLevel(dragon ? Level.END : Level.OVERWORLD);
        EntityType<?> type = EntityTypes.byId(Identifier.parse(a[1]));
        Entity entity = type == null ? null : type.create(level, EntitySpawnReason.COMMAND);
        if (entity == null) throw new CommandError("cannot summon " + a[1]);
        if (dragon && findDragon() != null) {
            say("the dragon is already alive");
            return;
        }
        if (a.length > 4) entity.snapTo(number(a[2]), number(a[3]), number(a[4]), 0, 0);
        else entity.snapTo(0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0) + (dragon ? 20 : 0), 0.5, 0, 0);
        level.addFreshEntity(entity);
        if (dragon) MinecraftServer.log("[dragon] the dragon fight starts");
    }

    private EnderDragon findDragon() {
        for (Entity entity : server.getLevel(Level.END).getAllEntities()) if (entity instanceof EnderDragon dragon && dragon.isAlive()) return dragon;
        return null;
    }

    private void killDragon() {
        EnderDragon dragon = findDragon();
        if (dragon == null) say("no dragon is alive");
        else {
            dragon.kill(server.getLevel(Level.END));
            say("the dragon is " + (dragon.isAlive() ? "still alive" : "dead"));
        }
    }

    /** Players, Kenny entities (found by type id; the lifecycle read by reflection), other mobs and the mods' saved campaign state. */
    private void list() {
        // Minecraft's list names only the online players; this one also reports the clock, Kenny
        // entities, other mobs, saved campaign state and particle counts.
        say("tick " + server.getTickCount() + ", clock " + clock());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            say("player " + player.getName().getString() + " in " + where(player) + ", " + health(player) + ", " + player.gameMode().getName()
                    + (player.isSleeping() ? ", sleeping" : "") + (player.isAlive() ? "" : ", dead"));
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (isKenny(entity)) say("kenny " + entity.getUUID() + " in " + where(entity) + ", " + health(entity) + ", lifecycle " + lifecycle(entity));
                else if (entity instanceof Mob) say("mob " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " in " + where(entity) + ", " + health(entity));
            }
        }
        for (Map.Entry<String, JsonElement> entry : server.getDataStorage().snapshot().entrySet()) {
            JsonElement day = find(entry.getValue(), "day"), state = find(entry.getValue(), "state");
            if (day != null || state != null) say("campaign " + entry.getKey() + ": day " + day + ", state " + state
                    + (find(entry.getValue(), "sealed") instanceof JsonElement sealed ? ", sealed " + sealed : ""));
        }
        if (!server.particleCounts().isEmpty()) say("particles sent: " + server.particleCounts());
    }

    private static String where(Entity entity) {
        return entity.level().dimension().location().getPath() + String.format(" at %.1f %.1f %.1f", entity.getX(), entity.getY(), entity.getZ());
    }

    private static String health(Entity entity) {
        return entity instanceof LivingEntity living ? String.format("health %.1f/%.1f", living.getHealth(), living.getMaxHealth()) : "no health";
    }

    /** The entity's own lifecycle getter when it has one, else its description. */
    private static String lifecycle(Entity entity) {
        for (Class<?> type = entity.getClass(); type != Entity.class; type = type.getSuperclass()) {
            for (String name : new String[] {"lifecycle", "getLifecycle"}) {
                try {
                    Method method = type.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return String.valueOf(method.invoke(entity));
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // not this class's
                }
            }
        }
        return entity.toString();
    }

    /** The first value of the field with this name, at any depth of the JSON tree. */
    private static JsonElement find(JsonElement json, String name) {
        if (!(json instanceof JsonObject object)) return null;
        if (object.has(name) && object.get(name).isJsonPrimitive()) return object.get(name);
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement found = find(entry.getValue(), name);
            if (found != null) return found;
        }
        return null;
    }

    /** A console line that cannot be run as written. */
    private static final class CommandError extends RuntimeException {
        CommandError(String message) {
            super(message);
        }
    }
}
