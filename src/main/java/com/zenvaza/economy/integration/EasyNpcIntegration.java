/*
 * Reaches the Easy NPC mod entirely through reflection, so this code runs whether or not that mod
 * is loaded. Each public operation first checks the entity's registry namespace. It then fetches
 * owner or objective data objects by method name, trying alternative method names in turn. Results
 * come back as an OperationResult, or as an Optional in which empty means the state could not be
 * read. Optional lookups go through findMethod, which turns a missing method into null, while
 * handler, enum and constructor lookups use direct reflection whose exceptions the catch blocks
 * map to results.
 */
package com.zenvaza.economy.integration;

import com.zenvaza.economy.ZenvazaEconomyMod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Runtime bridge to Easy NPC preset, ownership, and follow-objective APIs. */
public final class EasyNpcIntegration {
	/**
	 * Fully qualified class names resolved at call time with Class.forName, so a missing class
	 * shows up as ClassNotFoundException inside the try blocks.
	 */
	private static final String PRESET_HANDLER_CLASS = "de.markusbordihn.easynpc.handler.PresetHandler";
	private static final String PRESET_TYPE_CLASS = "de.markusbordihn.easynpc.data.preset.PresetType";
	private static final String OBJECTIVE_TYPE_CLASS = "de.markusbordihn.easynpc.data.objective.ObjectiveType";
	private static final String OBJECTIVE_ENTRY_CLASS = "de.markusbordihn.easynpc.data.objective.ObjectiveDataEntry";
	private EasyNpcIntegration() {
	}
	/**
	 * Broadly, FAILED means the input was rejected or the API was reached but the change did not
	 * happen, and UNAVAILABLE means a needed class, method or data object could not be found.
	 */
	public enum OperationResult {
		SUCCESS,
		FAILED,
		UNAVAILABLE;
	}

	/**
	 * Matches on the entity type's registry namespace; a null entity compares "easy_npc" against
	 * null and yields false.
	 */
	public static boolean isEasyNpc(Entity entity) {
		return "easy_npc".equals(entity != null
				? entity.getType().builtInRegistryHolder().key().location().getNamespace()
				: null);
	}

	/**
	 * A null presetType makes enumConstant return null and gives FAILED; an unknown name makes
	 * Enum.valueOf throw IllegalArgumentException, which the last catch logs and turns into
	 * FAILED.
	 */
	public static OperationResult importPreset(ServerPlayer player, String presetType,
			ResourceLocation presetId, Vec3 position, UUID entityUuid) {
		if ((player == null) || (presetId == null) || (position == null) || (entityUuid == null))
			return OperationResult.FAILED;
		try {
			ClassLoader loader = EasyNpcIntegration.class.getClassLoader();
			// Loads without initializing the class; a missing class or a missing importPreset
			// signature lands in the first catch as UNAVAILABLE.
			Class<?> handlerClass = Class.forName(PRESET_HANDLER_CLASS, false, loader);
			Class<?> presetTypeClass = Class.forName(PRESET_TYPE_CLASS, false, loader);
			Object type = enumConstant(presetTypeClass, presetType);
			if (type == null)
				return OperationResult.FAILED;
			Method importMethod = handlerClass.getMethod("importPreset", ServerLevel.class,
					presetTypeClass, ResourceLocation.class, Vec3.class, UUID.class,
					ServerPlayer.class);
			Object result = importMethod.invoke(null, player.serverLevel(), type, presetId,
					position, entityUuid, player);
			// Only a Boolean TRUE counts as success; false, null or any other return gives FAILED.
			return Boolean.TRUE.equals(result) ? OperationResult.SUCCESS
					: OperationResult.FAILED;
		} catch (ClassNotFoundException | NoSuchMethodException ex) {
			return OperationResult.UNAVAILABLE;
		} catch (InvocationTargetException ex) {
			// Unwraps the exception thrown inside the invoked method so the log shows the
			// underlying failure.
			Throwable cause = ex.getCause() == null ? ex : ex.getCause();
			ZenvazaEconomyMod.LOGGER.error("Easy NPC preset import failed", cause);
			return OperationResult.FAILED;
		} catch (ReflectiveOperationException | RuntimeException ex) {
			ZenvazaEconomyMod.LOGGER.error("Easy NPC preset import bridge failed", ex);
			return OperationResult.FAILED;
		}
	}

	/**
	 * Returns false for non-NPCs or a null player, and empty when owner data or reflection is
	 * unavailable, so callers can tell "not owner" from "unknown".
	 */
	public static Optional<Boolean> isOwnedBy(Entity entity, ServerPlayer player) {
		if (!isEasyNpc(entity) || player == null)
			return Optional.of(false);
		try {
			Object ownerData = invokeNoArgs(entity, "getEasyNPCOwnerData");
			if (ownerData == null)
				return Optional.empty();
			// Tries isNPCOwner, then isOwner; if neither exists, the stored owner UUID is compared
			// with the player's, and a missing UUID counts as not owned.
			Method ownershipMethod = findMethod(ownerData.getClass(), "isNPCOwner",
					ServerPlayer.class);
			if (ownershipMethod == null)
				ownershipMethod = findMethod(ownerData.getClass(), "isOwner", ServerPlayer.class);
			if (ownershipMethod != null) {
				Object result = ownershipMethod.invoke(ownerData, player);
				return Optional.of(Boolean.TRUE.equals(result));
			}
			UUID ownerUuid = readOwnerUuid(ownerData);
			return ownerUuid == null ? Optional.of(false)
					: Optional.of(ownerUuid.equals(player.getUUID()));
		} catch (ReflectiveOperationException | RuntimeException ex) {
			ZenvazaEconomyMod.LOGGER.debug("Easy NPC ownership lookup unavailable for {}",
					entity.getUUID(), ex);
			return Optional.empty();
		}
	}

	public static OperationResult assignOwner(Entity entity, ServerPlayer player) {
		if (!isEasyNpc(entity) || (player == null))
			return OperationResult.FAILED;
		try {
			Object ownerData = invokeNoArgs(entity, "getEasyNPCOwnerData");
			if (ownerData == null)
				return OperationResult.UNAVAILABLE;
			// Setters are matched by assignability, so a setNPCOwner(Player) accepts a
			// ServerPlayer; only when neither setNPCOwner nor setOwner fits does the code fall
			// back to the UUID setters.
			Method assignMethod = findCompatibleSingleArgumentMethod(ownerData.getClass(),
					"setNPCOwner", player.getClass());
			if (assignMethod == null)
				assignMethod = findCompatibleSingleArgumentMethod(ownerData.getClass(), "setOwner",
						player.getClass());
			if (assignMethod != null) {
				assignMethod.invoke(ownerData, player);
			} else {
				assignMethod = findMethod(ownerData.getClass(), "setNPCOwnerUUID", UUID.class);
				if (assignMethod == null)
					assignMethod = findMethod(ownerData.getClass(), "setOwnerUUID", UUID.class);
				if (assignMethod == null)
					return OperationResult.UNAVAILABLE;
				assignMethod.invoke(ownerData, player.getUUID());
			}
			// The assignment is checked by reading the owner UUID back; if no owner getter exists
			// that read yields null and the result is FAILED even after a setter ran.
			UUID assignedOwnerUuid = readOwnerUuid(ownerData);
			return player.getUUID().equals(assignedOwnerUuid) ? OperationResult.SUCCESS
					: OperationResult.FAILED;
		} catch (InvocationTargetException ex) {
			Throwable cause = ex.getCause() == null ? ex : ex.getCause();
			ZenvazaEconomyMod.LOGGER.error("Easy NPC owner assignment failed for {}",
					entity.getUUID(), cause);
			return OperationResult.FAILED;
		} catch (ReflectiveOperationException | RuntimeException ex) {
			ZenvazaEconomyMod.LOGGER.debug("Easy NPC owner assignment API unavailable for {}",
					entity.getUUID(), ex);
			return OperationResult.UNAVAILABLE;
		}
	}

	/**
	 * Present means the FOLLOW_OWNER entry lookup ran; empty means the objective data, enum,
	 * lookup method or reflection call was not usable.
	 */
	public static Optional<Boolean> isFollowingOwner(Entity entity) {
		if (!isEasyNpc(entity))
			return Optional.of(false);
		try {
			Object objectiveData = invokeNoArgs(entity, "getEasyNPCObjectiveData");
			if (objectiveData == null)
				return Optional.empty();
			Class<?> objectiveTypeClass = Class.forName(OBJECTIVE_TYPE_CLASS, false,
					EasyNpcIntegration.class.getClassLoader());
			Object followType = enumConstant(objectiveTypeClass, "FOLLOW_OWNER");
			if (followType == null)
				return Optional.empty();
			Method getObjectiveEntry = findMethod(objectiveData.getClass(), "getObjectiveEntry",
					objectiveTypeClass);
			if (getObjectiveEntry == null)
				return Optional.empty();
			Object entry = getObjectiveEntry.invoke(objectiveData, followType);
			// The getter may return an Optional or a nullable entry; in both cases a present entry
			// means following.
			if (entry instanceof Optional<?> optional)
				return Optional.of(optional.isPresent());
			return Optional.of(entry != null);
		} catch (ReflectiveOperationException | RuntimeException ex) {
			ZenvazaEconomyMod.LOGGER.debug("Easy NPC follow-state lookup unavailable for {}",
					entity.getUUID(), ex);
			return Optional.empty();
		}
	}

	public static OperationResult setFollowOwner(Entity entity, boolean enabled) {
		if (!isEasyNpc(entity))
			return OperationResult.FAILED;
		try {
			Object objectiveData = invokeNoArgs(entity, "getEasyNPCObjectiveData");
			if (objectiveData == null)
				return OperationResult.UNAVAILABLE;
			ClassLoader loader = EasyNpcIntegration.class.getClassLoader();
			Class<?> objectiveTypeClass = Class.forName(OBJECTIVE_TYPE_CLASS, false, loader);
			Object followType = enumConstant(objectiveTypeClass, "FOLLOW_OWNER");
			if (followType == null)
				return OperationResult.UNAVAILABLE;
			if (!enabled) {
				Method removeObjective = findMethod(objectiveData.getClass(),
						"removeCustomObjective", objectiveTypeClass);
				if (removeObjective == null)
					return OperationResult.UNAVAILABLE;
				Object removed = removeObjective.invoke(objectiveData, followType);
				// Removal fails only when the remove call returned false and the state afterwards
				// is still true or unreadable; a false return while isFollowingOwner reports false
				// gives SUCCESS, and a void or non-Boolean return always gives SUCCESS.
				return Boolean.FALSE.equals(removed)
						&& isFollowingOwner(entity).orElse(true) ? OperationResult.FAILED
						: OperationResult.SUCCESS;
			}
			// Enabling needs the owner UUID as follow target; missing owner data or getter gives
			// null and so FAILED.
			UUID ownerUuid = readOwnerUuid(invokeNoArgs(entity, "getEasyNPCOwnerData"));
			if (ownerUuid == null)
				return OperationResult.FAILED;
			Class<?> entryClass = Class.forName(OBJECTIVE_ENTRY_CLASS, false, loader);
			// Builds a fresh entry through its constructor taking the objective type; a missing
			// constructor throws NoSuchMethodException and yields UNAVAILABLE.
			Object entry = entryClass.getConstructor(objectiveTypeClass).newInstance(followType);
			Method setTarget = findMethod(entryClass, "setTargetOwnerUUID", UUID.class);
			if (setTarget == null)
				return OperationResult.UNAVAILABLE;
			setTarget.invoke(entry, ownerUuid);
			Method addObjective = findCompatibleSingleArgumentMethod(objectiveData.getClass(),
					"addOrUpdateCustomObjective", entryClass);
			if (addObjective == null)
				return OperationResult.UNAVAILABLE;
			Object added = addObjective.invoke(objectiveData, entry);
			// Any return other than Boolean false, including null from a void method, counts as
			// success.
			return Boolean.FALSE.equals(added) ? OperationResult.FAILED
					: OperationResult.SUCCESS;
		} catch (ClassNotFoundException | NoSuchMethodException ex) {
			return OperationResult.UNAVAILABLE;
		} catch (InvocationTargetException ex) {
			Throwable cause = ex.getCause() == null ? ex : ex.getCause();
			ZenvazaEconomyMod.LOGGER.error("Easy NPC follow update failed for {}", entity.getUUID(),
					cause);
			return OperationResult.FAILED;
		} catch (ReflectiveOperationException | RuntimeException ex) {
			ZenvazaEconomyMod.LOGGER.debug("Easy NPC follow API unavailable for {}",
					entity.getUUID(), ex);
			return OperationResult.UNAVAILABLE;
		}
	}

	/**
	 * Tries getOwnerUUID then getNPCOwnerUUID; returns null for null data, a missing getter or a
	 * non-UUID result.
	 */
	private static UUID readOwnerUuid(Object ownerData) throws ReflectiveOperationException {
		if (ownerData == null)
			return null;
		Method getOwner = findMethod(ownerData.getClass(), "getOwnerUUID");
		if (getOwner == null)
			getOwner = findMethod(ownerData.getClass(), "getNPCOwnerUUID");
		if (getOwner == null)
			return null;
		Object owner = getOwner.invoke(ownerData);
		return owner instanceof UUID uuid ? uuid : null;
	}

	/**
	 * A null target and a missing public method both give null, indistinguishable from a method
	 * that itself returned null.
	 */
	private static Object invokeNoArgs(Object target, String methodName)
			throws ReflectiveOperationException {
		if (target == null)
			return null;
		Method method = findMethod(target.getClass(), methodName);
		return method == null ? null : method.invoke(target);
	}

	/**
	 * Public methods only, inherited ones included, matched by exact parameter types; absence
	 * becomes null instead of an exception.
	 */
	private static Method findMethod(Class<?> owner, String methodName,
			Class<?>... parameterTypes) {
		try {
			return owner.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException ex) {
			return null;
		}
	}

	/**
	 * Returns the first public one-parameter method of that name whose parameter type accepts
	 * argumentType; when several overloads qualify, the winner depends on the order getMethods
	 * returns, which is unspecified.
	 */
	private static Method findCompatibleSingleArgumentMethod(Class<?> owner, String methodName,
			Class<?> argumentType) {
		for (Method method : owner.getMethods()) {
			if (!method.getName().equals(methodName) || (method.getParameterCount() != 1))
				continue;
			Class<?> parameterType = method.getParameterTypes()[0];
			if (parameterType.isAssignableFrom(argumentType))
				return method;
		}
		return null;
	}

	@SuppressWarnings({
			"rawtypes",
			"unchecked"
	})
	private static Object enumConstant(Class<?> enumType, String value) {
		// Null for non-enum types or a null name; the name is upper-cased first, so "follow_owner"
		// resolves to FOLLOW_OWNER, and an unknown name throws IllegalArgumentException to the
		// caller.
		if (!Enum.class.isAssignableFrom(enumType) || (value == null))
			return null;
		return Enum.valueOf(enumType.asSubclass(Enum.class),
				value.toUpperCase());
	}
}
