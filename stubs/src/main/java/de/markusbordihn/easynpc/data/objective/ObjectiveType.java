// Stand-in for Easy NPC's ObjectiveType: the kinds of NPC objectives (here only following the owner).
package de.markusbordihn.easynpc.data.objective;

public enum ObjectiveType {
    FOLLOW_OWNER
}
