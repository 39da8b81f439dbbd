/*
 * Reaches Cursed Fate's player and world variables purely through reflection, so nothing here
 * links against it at compile time. Capability, field and method handles are looked up by name on
 * first use and cached in static fields or maps. Every lookup or access failure becomes a neutral
 * default (empty string, 0.0, false, empty Optional or no-op) instead of an exception. Callers
 * read slots through getPlayerVariables and the typed getters, write back with the setters, then
 * push changes with syncPlayerVariables. Registered addon variables classes contribute their true
 * boolean fields as condition keys.
 */
package org.test.innatebalance.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;

public final class CursedFateBridge {
    private static final String MOD_VARS_CLASS = "cursedfate.network.CursedfateModVariables";
    private static final String PLAYER_VARS_CLASS = "cursedfate.network.CursedfateModVariables$PlayerVariables";
    private static final String ABILITY_DESC_CLASS = "cursedfate.procedures.AbilityReturnDescrisionProcedure";

    /**
     * Resolved once; stays null until Cursed Fate's variables class is found.
     */
    private static Field playerVarsCapabilityField;
    private static Method abilityDescMethod;
    private static Method mapVariablesGet;
    /**
     * Keyed "className#fieldName"; only hits are stored, so a missing field is looked up again on
     * every call.
     */
    private static final Map<String, Field> FIELD_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> SYNC_METHOD_CACHE = new ConcurrentHashMap<>();
    // Addon variables classes whose set boolean fields count as active conditions.
    private static final Set<String> VARIABLES_CLASSES = ConcurrentHashMap.newKeySet();
    /**
     * Failed lookups are cached as Optional.empty too, so a class without a usable capability is
     * not retried.
     */
    private static final Map<String, Optional<Capability<?>>> ADDON_CAPABILITIES = new ConcurrentHashMap<>();
    /**
     * Public boolean fields per runtime variables class, found once through getFields.
     */
    private static final Map<Class<?>, List<Field>> BOOLEAN_FIELDS = new ConcurrentHashMap<>();

    public static void registerVariablesClass(String className) {
        // Registration only records the name; the class is loaded on the first
        // activeAddonConditions call.
        VARIABLES_CLASSES.add(className);
    }

    /** Condition keys of every true boolean field across the registered variables classes, each read through its own capability. */
    public static Set<String> activeAddonConditions(Entity player) {
        // Deduplicated in insertion order, though the order of classes follows the unordered
        // concurrent set.
        Set<String> keys = new LinkedHashSet<>();
        for (String className : VARIABLES_CLASSES) {
            try {
                Optional<Capability<?>> cached = ADDON_CAPABILITIES.computeIfAbsent(className, name -> {
                    try {
                        var value = Class.forName(name).getField("PLAYER_VARIABLES_CAPABILITY").get(null);
                        return value instanceof Capability<?> capability
                                ? Optional.of(capability)
                                : Optional.empty();
                    } catch (ReflectiveOperationException | LinkageError ignored) {
                        return Optional.empty();
                    }
                });
                Capability<?> capability = cached.orElse(null);
                if (capability == null) continue;
                // A player lacking this capability simply skips the class.
                Object vars = player.getCapability(capability).resolve().orElse(null);
                if (vars == null) continue;
                for (var flag : BOOLEAN_FIELDS.computeIfAbsent(vars.getClass(), type ->
                        Arrays.stream(type.getFields())
                                .filter(f -> f.getType() == boolean.class)
                                .toList())) {
                    // A reflective failure ends only this class's scan; keys already found and
                    // other classes still count, and duplicate keys from several classes collapse
                    // in the set.
                    if (flag.getBoolean(vars)) keys.add(MoveVariants.conditionKey(flag.getName()));
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        return keys;
    }

    private CursedFateBridge() {
    }

    /** Reads the world's Cursed Fate NoCooldown map variable through reflection. */
    public static boolean hasNoCooldowns(net.minecraft.world.level.LevelAccessor world) {
        // A null world or any reflection failure reads as cooldowns enabled.
        if (world == null) return false;
        try {
            if (mapVariablesGet == null) {
                // The static get(LevelAccessor) handle is cached after the first successful
                // lookup.
                mapVariablesGet = Class.forName("cursedfate.network.CursedfateModVariables$MapVariables")
                        .getMethod("get", net.minecraft.world.level.LevelAccessor.class);
            }
            // Reads NoCooldown from whatever get returns; a null result reads false through
            // getBooleanField.
            return getBooleanField(mapVariablesGet.invoke(null, world), "NoCooldown");
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    public static boolean isLoaded() {
        try {
            // Initialisation is disabled, so probing for the mod runs none of its static setup.
            Class.forName(MOD_VARS_CLASS, false, CursedFateBridge.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public static Optional<Object> getPlayerVariables(Entity entity) {
        Capability<?> capability = getPlayerVariablesCapability();
        if (capability == null || entity == null) {
            return Optional.empty();
        }

        // The side argument is null; an entity without the capability resolves to empty.
        return entity.getCapability(capability, null).resolve().map(Object.class::cast);
    }

    public static String getStringField(Object playerVars, String fieldName) {
        if (playerVars == null || fieldName == null) {
            return "";
        }

        try {
            Field field = getCachedField(playerVars.getClass(), fieldName);
            if (field == null) {
                return "";
            }
            Object value = field.get(playerVars);
            // Non-string values, including null, read as an empty string.
            return value instanceof String text ? text : "";
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    public static double getDoubleField(Object playerVars, String fieldName) {
        if (playerVars == null || fieldName == null) {
            return 0.0D;
        }

        try {
            Field field = getCachedField(playerVars.getClass(), fieldName);
            if (field == null) {
                return 0.0D;
            }
            // getDouble also widens numeric primitive fields such as int or float.
            return field.getDouble(playerVars);
        } catch (ReflectiveOperationException ignored) {
            return 0.0D;
        }
    }

    public static boolean getBooleanField(Object playerVars, String fieldName) {
        if (playerVars == null || fieldName == null) {
            return false;
        }
        try {
            Field field = getCachedField(playerVars.getClass(), fieldName);
            return field != null && field.getBoolean(playerVars);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    public static void setStringField(Object playerVars, String fieldName, String value) {
        if (playerVars == null || fieldName == null) {
            return;
        }

        try {
            Field field = getCachedField(playerVars.getClass(), fieldName);
            if (field == null) {
                return;
            }
            // A missing field is ignored silently, so a misspelled name writes nothing; clients
            // see changes only after syncPlayerVariables.
            field.set(playerVars, value);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public static void setDoubleField(Object playerVars, String fieldName, double value) {
        if (playerVars == null || fieldName == null) {
            return;
        }

        try {
            Field field = getCachedField(playerVars.getClass(), fieldName);
            if (field == null) {
                return;
            }
            field.setDouble(playerVars, value);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public static void syncPlayerVariables(Object playerVars, Entity entity) {
        if (playerVars == null || entity == null) {
            return;
        }

        try {
            Method syncMethod = getSyncMethod(playerVars.getClass());
            if (syncMethod == null) {
                return;
            }
            // Calls the variables object's own syncPlayerVariables(Entity), found by name on its
            // runtime class.
            syncMethod.invoke(playerVars, entity);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public static String getAbilityDescriptionLine(Entity entity, double lineIndex) {
        try {
            Method method = getAbilityDescMethod();
            if (method == null) {
                return "";
            }
            // execute is static, hence the null receiver; lineIndex is passed straight through as
            // a double.
            Object result = method.invoke(null, entity, lineIndex);
            return result instanceof String text ? text : "";
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    private static Capability<?> getPlayerVariablesCapability() {
        if (playerVarsCapabilityField != null) {
            try {
                // Reads the cached static Field on each call instead of keeping its value, so a
                // capability assigned after the first lookup is still seen.
                return (Capability<?>) playerVarsCapabilityField.get(null);
            } catch (IllegalAccessException ignored) {
                return null;
            }
        }

        try {
            // If the class is absent nothing is cached, and the lookup repeats on the next call.
            Class<?> modVarsClass = Class.forName(MOD_VARS_CLASS);
            playerVarsCapabilityField = modVarsClass.getField("PLAYER_VARIABLES_CAPABILITY");
            return (Capability<?>) playerVarsCapabilityField.get(null);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Method getAbilityDescMethod() {
        if (abilityDescMethod != null) {
            return abilityDescMethod;
        }

        try {
            Class<?> clazz = Class.forName(ABILITY_DESC_CLASS);
            // A found method is cached; a failed lookup leaves it null and is retried on the next
            // call.
            abilityDescMethod = clazz.getMethod("execute", Entity.class, double.class);
            return abilityDescMethod;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Field getCachedField(Class<?> ownerClass, String fieldName) {
        String key = ownerClass.getName() + "#" + fieldName;
        Field cached = FIELD_CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        try {
            // getField finds public fields only, including inherited ones.
            Field field = ownerClass.getField(fieldName);
            FIELD_CACHE.put(key, field);
            return field;
        } catch (NoSuchFieldException ignored) {
            return null;
        }
    }

    private static Method getSyncMethod(Class<?> ownerClass) {
        Method cached = SYNC_METHOD_CACHE.get(ownerClass);
        if (cached != null) {
            return cached;
        }

        try {
            // Cached per class, so each variables class gets its own public method handle; misses
            // are not cached.
            Method method = ownerClass.getMethod("syncPlayerVariables", Entity.class);
            SYNC_METHOD_CACHE.put(ownerClass, method);
            return method;
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}
