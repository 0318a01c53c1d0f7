/*
 * Defines two enums shared by sync records, a conflict type and an action type, each mapping its
 * Java constants to the integer numbers carried on the wire.
 */
package com.miui.milk.model;

public final class CommonProtos {
  private CommonProtos() {
  }
  public enum ConflictType
      implements com.google.protobuf.Internal.EnumLite {
    UNKNOWN(0, 0),
    RESERVE(1, 1),
    DISCARD(2, 2),
    MERGED(3, 3),
    ;

    /**
     * A number-to-constant lookup that delegates to valueOf, so both always give the same answer.
     */
    private static com.google.protobuf.Internal.EnumLiteMap<ConflictType>
        internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<ConflictType>() {
            public ConflictType findValueByNumber(int number) {
              return ConflictType.valueOf(number);
            }
          };

    public final int getNumber() { return value; }

    /**
     * Numbers other than 0 to 3 return null; the parser in CalllogProtos2 treats that null as an
     * absent field.
     */
    public static ConflictType valueOf(int value) {
      switch (value) {
        case 0: return UNKNOWN;
        case 1: return RESERVE;
        case 2: return DISCARD;
        case 3: return MERGED;
        default: return null;
      }
    }

    private final int value;

    /**
     * The index argument is ignored; only the wire number is kept and returned by getNumber().
     */
    private ConflictType(int index, int value) {
      this.value = value;
    }
  }

  public enum ActionType
      implements com.google.protobuf.Internal.EnumLite {
    UNDEFINE(0, 0),
    NEW(1, 1),
    UPDATE(2, 2),
    DELETE(3, 3),
    ;

    private static com.google.protobuf.Internal.EnumLiteMap<ActionType>
        internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<ActionType>() {
            public ActionType findValueByNumber(int number) {
              return ActionType.valueOf(number);
            }
          };

    public final int getNumber() { return value; }

    /**
     * Same rule as ConflictType: 0 to 3 map to constants and any other number returns null.
     */
    public static ActionType valueOf(int value) {
      switch (value) {
        case 0: return UNDEFINE;
        case 1: return NEW;
        case 2: return UPDATE;
        case 3: return DELETE;
        default: return null;
      }
    }

    private final int value;

    private ActionType(int index, int value) {
      this.value = value;
    }
  }

}
