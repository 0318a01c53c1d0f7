/*
 * Defines protocol-buffer lite messages for three kinds of list entries and a container, AntiSpam,
 * that carries repeated lists of each kind. Each message type is paired with a Builder. Values
 * reach the builder through setters, or through mergeFrom(CodedInputStream), which reads tags
 * until the end of input. buildPartial then copies the values and their presence bits into a new
 * message. Messages report their encoded length through a memoized getSerializedSize, and writeTo
 * computes that size first before emitting only the fields whose presence bit is set. String
 * fields are held as Object so they can switch between String and ByteString form on demand, and
 * AntiSpam.Builder records for each list whether it owns a private copy before it appends to it.
 */
package com.miui.milk.model;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AntiSpamProtos {

    /**
     * Never instantiated; the class only groups the nested message types.
     */
    private AntiSpamProtos() {
    }

    /**
     * An immutable message once built, with seven optional fields: four strings numbered 1 to 4,
     * an int32 state numbered 5, and two enums numbered 20 and 21. Instances come only from
     * Builder or from the shared default instance.
     */
    public static final class BlacklistEntry extends GeneratedMessageLite {

        /**
         * Shared empty instance created with the no-init constructor. The static block below fills
         * its fields, and because its presence bits stay zero it encodes to zero bytes.
         */
        private static final BlacklistEntry defaultInstance = new BlacklistEntry(true);

        static {
            // Runs once when the class loads; without it the default instance's string getters
            // would meet null fields.
            defaultInstance.initFields();
        }

        /**
         * Presence bits: 0x01 guid, 0x02 luid, 0x04 id, 0x08 notes, 0x10 actionType, 0x20
         * conflictType, 0x40 state. A set bit means the field is written out even when it equals its default.
         */
        private int bitField0_;

        /**
         * Holds either a String, as set through the builder, or a ByteString, as read from the
         * wire; the two accessors below swap it to whichever form was last asked for.
         */
        private Object guid_;

        public boolean hasGuid() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * Decodes a ByteString on first access and caches the String only if the bytes are valid
         * UTF-8. For invalid bytes the raw ByteString stays in place, so re-serialization writes
         * the original bytes back unchanged, while each call here decodes again with replacement
         * characters.
         */
        public String getGuid() {
            Object ref = guid_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs)) {
                    guid_ = s;
                }
                return s;
            }
        }


        /**
         * Encodes a String once and caches the ByteString, so getSerializedSize and writeTo, which
         * both call this, share one encoding; after that the field holds bytes until getGuid
         * converts it back.
         */
        private com.google.protobuf.ByteString getGuidBytes() {
            java.lang.Object ref = guid_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                guid_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * Same String-or-ByteString storage as guid_, for field 2.
         */
        private java.lang.Object luid_;

        public boolean hasLuid() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        /**
         * Follows the same decode-and-cache rule as getGuid: the String replaces the bytes only
         * when they are valid UTF-8.
         */
        public String getLuid() {
            Object ref = luid_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs)) {
                    luid_ = s;
                }
                return s;
            }
        }

        private com.google.protobuf.ByteString getLuidBytes() {
            java.lang.Object ref = luid_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                luid_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * Same dual-form storage, for field 3.
         */
        private java.lang.Object id_;

        public boolean hasId() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        public String getId() {
            Object ref = id_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs)) {
                    id_ = s;
                }
                return s;
            }
        }


        private com.google.protobuf.ByteString getIdBytes() {
            java.lang.Object ref = id_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                id_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * Same dual-form storage, for field 4.
         */
        private java.lang.Object notes_;

        public boolean hasNotes() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }

        public String getNotes() {
            Object ref = notes_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs)) {
                    notes_ = s;
                }
                return s;
            }
        }


        private com.google.protobuf.ByteString getNotesBytes() {
            java.lang.Object ref = notes_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                notes_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * Not null after initFields or a build: builder setters reject null, and parsing stores
         * only values that valueOf recognizes.
         */
        private CommonProtos.ActionType actionType_;

        public boolean hasActionType() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }

        /**
         * Returns UNDEFINE when the field was never set, so only hasActionType tells an explicit
         * UNDEFINE apart from absence.
         */
        public CommonProtos.ActionType getActionType() {
            return actionType_;
        }

        private CommonProtos.ConflictType conflictType_;

        public boolean hasConflictType() {
            return ((bitField0_ & 0x00000020) == 0x00000020);
        }

        /**
         * Returns UNKNOWN when absent; check hasConflictType to tell the two cases apart.
         */
        public CommonProtos.ConflictType getConflictType() {
            return conflictType_;
        }

        /**
         * A plain int32 whose presence is tracked by bit 0x40; 0 is both the default and a value
         * that can be set explicitly.
         */
        private int state_;
        public boolean hasState() {
            return ((bitField0_ & 0x00000040) == 0x00000040);
        }

        public int getState() {
            return state_;
        }

        /**
         * Called only from the static block, so only the default instance relies on these values;
         * built messages take every value, set or not, from the builder in buildPartial.
         */
        private void initFields() {
            guid_ = "";
            luid_ = "";
            id_ = "";
            notes_ = "";
            state_ = 0;
            actionType_ = CommonProtos.ActionType.UNDEFINE;
            conflictType_ = CommonProtos.ConflictType.UNKNOWN;
        }

        /**
         * -1 means not yet checked and 1 means initialized; with no required fields, the check
         * always ends at 1.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * No field is required, so this always returns true and Builder.build never throws for
         * this type.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * -1 marks the size as not yet computed; because a built message is not changed
         * afterwards, the first computed value stays valid.
         */
        private int memoizedSerializedSize = -1;

        /**
         * Sums the encoded size of each present field. A string costs one tag byte, a varint
         * length and its UTF-8 bytes, so guid "abc" gives 1 + 1 + 3 = 5. Absent fields add
         * nothing, so an entry with no bits set has size 0.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += com.google.protobuf.CodedOutputStream
                        .computeBytesSize(1, getGuidBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += com.google.protobuf.CodedOutputStream
                        .computeBytesSize(2, getLuidBytes());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += com.google.protobuf.CodedOutputStream
                        .computeBytesSize(3, getIdBytes());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += com.google.protobuf.CodedOutputStream
                        .computeBytesSize(4, getNotesBytes());
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                // A negative state costs ten bytes for the value, because int32 is sign-extended
                // to a 64-bit varint, plus one tag byte.
                size += com.google.protobuf.CodedOutputStream.computeInt32Size(5, state_);
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                // Field numbers of 16 and above need a two-byte tag, so an enum whose number is
                // small, such as 1, costs 2 + 1 = 3 bytes.
                size += com.google.protobuf.CodedOutputStream
                        .computeEnumSize(20, actionType_.getNumber());
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                size += com.google.protobuf.CodedOutputStream
                        .computeEnumSize(21, conflictType_.getNumber());
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Writes the same fields that getSerializedSize counts, in ascending field-number order.
         * State (bit 0x40, field 5) therefore comes after notes and before the two enums, even
         * though its bit is higher.
         */
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws IOException {
            // Computing the size first fills the memo and converts each present string to a
            // ByteString, so the writes below reuse those bytes and any enclosing message finds
            // this entry's length cached.
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, getGuidBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeBytes(2, getLuidBytes());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeBytes(3, getIdBytes());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeBytes(4, getNotesBytes());
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                output.writeInt32(5, state_);
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                output.writeEnum(20, actionType_.getNumber());
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                output.writeEnum(21, conflictType_.getNumber());
            }
        }

        /**
         * Leaves every field unset; buildPartial assigns them right after this returns.
         */
        private BlacklistEntry(Builder builder) {
            super(builder);
        }

        /**
         * Used only for the default instance; the flag is ignored, and the fields stay null until
         * initFields runs.
         */
        private BlacklistEntry(boolean noInit) {
        }

        public static BlacklistEntry getDefaultInstance() {
            return defaultInstance;
        }

        /**
         * Hands Java serialization to the superclass's replacement object instead of writing these
         * fields directly.
         */
        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * The builder starts from empty strings, UNDEFINE, UNKNOWN and state 0, with no presence
         * bits set.
         */
        public static BlacklistEntry.Builder newBuilder() {
            return BlacklistEntry.Builder.create();
        }
        public BlacklistEntry getDefaultInstanceForType() { return defaultInstance; }
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Copies only the prototype's present fields, so toBuilder on a message with unset fields
         * yields a builder that has the same bits unset.
         */
        public static Builder newBuilder(BlacklistEntry prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        public Builder toBuilder() { return newBuilder(this); }

        /**
         * Mutable counterpart that records presence in its own bitField0_, using the same bit
         * layout as the message. It can keep being used after build, because buildPartial hands
         * over references to immutable String, ByteString and enum values rather than shared
         * mutable storage.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<BlacklistEntry, BlacklistEntry.Builder> {

            private int bitField0_;

            /**
             * Holds a String after setGuid or a ByteString after parsing; buildPartial passes
             * either form to the message unchanged.
             */
            private Object guid_ = "";

            private java.lang.Object luid_ = "";

            private java.lang.Object id_ = "";

            private java.lang.Object notes_ = "";

            private CommonProtos.ActionType actionType_ = CommonProtos.ActionType.UNDEFINE;

            private CommonProtos.ConflictType conflictType_ = CommonProtos.ConflictType.UNKNOWN;

            // Construct using com.miui.milk.model.AntiSpamProtos.BlacklistEntry.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static BlacklistEntry.Builder create() {
                return new BlacklistEntry.Builder();
            }

            /**
             * Restores every field to the same defaults as the initializers and drops all presence
             * bits, so a following build yields a message with no fields present.
             */
            public Builder clear() {
                super.clear();
                guid_ = "";
                luid_ = "";
                id_ = "";
                notes_ = "";
                actionType_ = CommonProtos.ActionType.UNDEFINE;
                conflictType_ = CommonProtos.ConflictType.UNKNOWN;
                state_ = 0;
                bitField0_ = 0;
                return this;
            }

            public BlacklistEntry getDefaultInstanceForType() {
                return BlacklistEntry.getDefaultInstance();
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * Round-trips through buildPartial, so only present fields reach the copy. A field
             * explicitly set to its default still carries its bit, because every setter sets the
             * bit.
             */
            public BlacklistEntry.Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            /**
             * The isInitialized check cannot fail for this type, so this returns exactly what
             * buildPartial returns.
             */
            public BlacklistEntry build() {
                BlacklistEntry result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies every value, present or not, but only the bits that are set, so an unset
             * field reaches the message as its default and reads as absent. The builder keeps its
             * own state, so further setters and another build produce an independent message.
             */
            public BlacklistEntry buildPartial() {
                BlacklistEntry result = new BlacklistEntry(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.guid_ = guid_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.luid_ = luid_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.id_ = id_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.notes_ = notes_;
                if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
                    to_bitField0_ |= 0x00000040;
                }
                result.state_ = state_;
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000010;
                }
                result.actionType_ = actionType_;
                if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
                    to_bitField0_ |= 0x00000020;
                }
                result.conflictType_ = conflictType_;
                // Assigned after every value, so the message's has-methods reflect exactly the
                // builder's bits at this moment.
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * Overwrites only the fields present in other and leaves the rest as they are. For
             * example, a builder with guid "a" merged with a message that has only notes "n" ends
             * with guid "a" and notes "n".
             */
            public BlacklistEntry.Builder mergeFrom(
                    BlacklistEntry other) {
                // Skips the shared default instance by identity; it has no bits set and would
                // change nothing anyway.
                if (other == BlacklistEntry.getDefaultInstance()) return this;
                if (other.hasGuid()) {
                    // getGuid yields a String even when other holds bytes, so the setter stores
                    // text; invalid UTF-8 in other is replaced during that decoding.
                    setGuid(other.getGuid());
                }
                if (other.hasLuid()) {
                    setLuid(other.getLuid());
                }
                if (other.hasId()) {
                    setId(other.getId());
                }
                if (other.hasNotes()) {
                    setNotes(other.getNotes());
                }
                if (other.hasState()) {
                    setState(other.getState());
                }
                if (other.hasActionType()) {
                    setActionType(other.getActionType());
                }
                if (other.hasConflictType()) {
                    setConflictType(other.getConflictType());
                }
                return this;
            }

            /**
             * Reads tags until a zero tag, which CodedInputStream returns at the end of input, and
             * dispatches on the whole tag value, which is the field number times eight plus the
             * wire type. When a field occurs more than once, each occurrence overwrites the
             * previous one, so the last wins.
             */
            public BlacklistEntry.Builder mergeFrom(
                    com.google.protobuf.CodedInputStream input,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws IOException {

                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        // Zero is returned at the end of input, so this is the normal exit.
                        case 0:
                            return this;

                        // 10 is field 1 with wire type 2 (length-delimited): 1 * 8 + 2. The bytes
                        // are kept raw and decoded only when getGuid is called.
                        case 10: {
                            bitField0_ |= 0x00000001;
                            guid_ = input.readBytes();
                            break;
                        }
                        case 18: {
                            bitField0_ |= 0x00000002;
                            luid_ = input.readBytes();
                            break;
                        }
                        case 26: {
                            bitField0_ |= 0x00000004;
                            id_ = input.readBytes();
                            break;
                        }
                        case 34: {
                            bitField0_ |= 0x00000008;
                            notes_ = input.readBytes();
                            break;
                        }
                        // 40 is field 5 with wire type 0 (varint): 5 * 8 + 0.
                        case 40: {
                            bitField0_ |= 0x00000040;
                            state_ = input.readInt32();
                            break;
                        }
                        // 160 is field 20 as a varint: 20 * 8 = 160. For a number
                        // ActionType.valueOf does not recognize it returns null, and the value is
                        // then dropped, leaving actionType_ and its bit as they were.
                        case 160: {
                            int rawValue = input.readEnum();
                            CommonProtos.ActionType value = CommonProtos.ActionType.valueOf(rawValue);
                            if (value == null) {
                                break;
                            }
                            bitField0_ |= 0x00000010;
                            actionType_ = value;
                            break;
                        }
                        // 168 is field 21 as a varint; unrecognized numbers are dropped the same
                        // way as for field 20.
                        case 168: {
                            int rawValue = input.readEnum();
                            CommonProtos.ConflictType value = CommonProtos.ConflictType.valueOf(rawValue);
                            if (value == null) {
                                break;
                            }
                            bitField0_ |= 0x00000020;
                            conflictType_ = value;
                            break;
                        }
                        // Any other tag goes to parseUnknownField, which skips it. When that call
                        // returns false, the builder returns at once with what it has read so far.
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            /**
             * Rejects null so that guid_ always holds a String or ByteString; setting any value,
             * including "", marks the field present.
             */
            public BlacklistEntry.Builder setGuid(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                guid_ = value;
                return this;
            }

            public BlacklistEntry.Builder setLuid(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                luid_ = value;
                return this;
            }

            public BlacklistEntry.Builder setId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                id_ = value;
                return this;
            }

            public BlacklistEntry.Builder setNotes(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                notes_ = value;
                return this;
            }

            /**
             * Declared here rather than with the other fields; as an int it starts at 0 without an
             * initializer.
             */
            private int state_;
            public boolean hasState() {
                return ((bitField0_ & 0x00000040) == 0x00000040);
            }
            public int getState() {
                return state_;
            }
            /**
             * No validation: any int32, negative values included, is stored and marked present.
             */
            public BlacklistEntry.Builder setState(int value) {
                bitField0_ |= 0x00000040;
                state_ = value;
                return this;
            }

            /**
             * Null is rejected so that getSerializedSize and writeTo can call getNumber on the
             * copied value without a check.
             */
            public BlacklistEntry.Builder setActionType(CommonProtos.ActionType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000010;
                actionType_ = value;
                return this;
            }

            /**
             * Same null rule as setActionType; sets bit 0x20.
             */
            public BlacklistEntry.Builder setConflictType(CommonProtos.ConflictType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000020;
                conflictType_ = value;
                return this;
            }

        }

    }

    /**
     * Same shape as BlacklistEntry plus two more int32 fields, isdisplay numbered 6 and vip
     * numbered 7. The id value is stored in Id_ but is still encoded as field 3.
     */
    public static final class WhitelistEntry extends GeneratedMessageLite {

        /**
         * Shared empty instance; the static block fills its fields, and its zero presence bits
         * make it encode to no bytes.
         */
        private static final WhitelistEntry defaultInstance = new WhitelistEntry(true);

        static {
            defaultInstance.initFields();
        }

        /**
         * Bits 0x01 to 0x20 mark guid, luid, Id_, notes, actionType and conflictType present, in
         * that order; 0x40 to 0x100 mark state, isdisplay and vip.
         */
        private int bitField0_;
        /**
         * A String or a ByteString, switched by the accessors below as in BlacklistEntry.
         */
        private Object guid_;
        private java.lang.Object luid_;
        private java.lang.Object Id_;
        private java.lang.Object notes_;
        private CommonProtos.ActionType actionType_;
        private CommonProtos.ConflictType conflictType_;
        /**
         * Fields stay unset here; buildPartial fills them right after.
         */
        private WhitelistEntry(Builder builder) {
            super(builder);
        }

        private WhitelistEntry(boolean noInit) {
        }

        public static WhitelistEntry getDefaultInstance() {
            return defaultInstance;
        }

        public boolean hasGuid() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * Caches the decoded String only for valid UTF-8 bytes, so malformed input keeps its
         * original bytes for writing back.
         */
        public String getGuid() {
            Object ref = guid_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs)) {
                    guid_ = s;
                }
                return s;
            }
        }

        /**
         * Caches the encoded ByteString so that the size pass and the write pass share one
         * encoding.
         */
        private com.google.protobuf.ByteString getGuidBytes() {
            Object ref = guid_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                guid_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public boolean hasLuid() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        public String getLuid() {
            Object ref = luid_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs)) {
                    luid_ = s;
                }
                return s;
            }
        }

        private com.google.protobuf.ByteString getLuidBytes() {
            Object ref = luid_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                luid_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public boolean hasId() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        /**
         * Works on Id_, the storage behind field 3.
         */
        public String getId() {
            Object ref = Id_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs)) {
                    Id_ = s;
                }
                return s;
            }
        }

        private com.google.protobuf.ByteString getIdBytes() {
            Object ref = Id_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                Id_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public boolean hasNotes() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }

        public String getNotes() {
            Object ref = notes_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs)) {
                    notes_ = s;
                }
                return s;
            }
        }

        private com.google.protobuf.ByteString getNotesBytes() {
            Object ref = notes_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                notes_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public boolean hasActionType() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }

        /**
         * Reads UNDEFINE when absent; hasActionType separates the two cases.
         */
        public CommonProtos.ActionType getActionType() {
            return actionType_;
        }

        public boolean hasConflictType() {
            return ((bitField0_ & 0x00000020) == 0x00000020);
        }

        public CommonProtos.ConflictType getConflictType() {
            return conflictType_;
        }

        /**
         * int32 field 5 with presence bit 0x40; reads 0 when absent.
         */
        private int state_;
        public boolean hasState() {
            return ((bitField0_ & 0x00000040) == 0x00000040);
        }

        public int getState() {
            return state_;
        }

        /**
         * int32 field 6 with presence bit 0x80; reads 0 when absent.
         */
        private int isdisplay_;
        public boolean hasIsdisplay() {
            return ((bitField0_ & 0x00000080) == 0x00000080);
        }

        public int getIsdisplay() {
            return isdisplay_;
        }

        /**
         * int32 field 7 with presence bit 0x100; reads 0 when absent.
         */
        private int vip_;
        public boolean hasVip() {
            return ((bitField0_ & 0x00000100) == 0x00000100);
        }

        public int getVip() {
            return vip_;
        }

        /**
         * Called only from the static block, so only the default instance relies on these values.
         */
        private void initFields() {
            guid_ = "";
            luid_ = "";
            Id_ = "";
            notes_ = "";
            state_ = 0;
            isdisplay_ = 0;
            vip_ = 0;
            actionType_ = CommonProtos.ActionType.UNDEFINE;
            conflictType_ = CommonProtos.ConflictType.UNKNOWN;
        }

        private byte memoizedIsInitialized = -1;
        /**
         * No field is required, so the memo always settles on 1 and this returns true.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;

            memoizedIsInitialized = 1;
            return true;
        }

        private int memoizedSerializedSize = -1;
        /**
         * Adds one term for each present field. For example, an entry with only isdisplay 1 and
         * vip 1 set costs two bytes per field, a tag byte plus a one-byte varint, for a total of
         * 4.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += com.google.protobuf.CodedOutputStream.computeBytesSize(1, getGuidBytes());
            }

            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += com.google.protobuf.CodedOutputStream.computeBytesSize(2, getLuidBytes());
            }

            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += com.google.protobuf.CodedOutputStream.computeBytesSize(3, getIdBytes());
            }

            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += com.google.protobuf.CodedOutputStream.computeBytesSize(4, getNotesBytes());
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                size += com.google.protobuf.CodedOutputStream.computeInt32Size(5, state_);
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                size += com.google.protobuf.CodedOutputStream.computeInt32Size(6, isdisplay_);
            }
            if (((bitField0_ & 0x00000100) == 0x00000100)) {
                size += com.google.protobuf.CodedOutputStream.computeInt32Size(7, vip_);
            }

            // The enum tags for fields 20 and 21 take two bytes each, one more than the tags for
            // fields 1 to 7.
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                size += com.google.protobuf.CodedOutputStream.computeEnumSize(20, actionType_.getNumber());
            }

            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                size += com.google.protobuf.CodedOutputStream.computeEnumSize(21, conflictType_.getNumber());
            }

            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Emits fields 1 to 7 and then fields 20 and 21, in the same order in which
         * getSerializedSize counts them.
         */
        public void writeTo(com.google.protobuf.CodedOutputStream output) throws java.io.IOException {
            // Fills the size memo and caches the string encodings before anything is written.
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, getGuidBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeBytes(2, getLuidBytes());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeBytes(3, getIdBytes());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeBytes(4, getNotesBytes());
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                output.writeInt32(5, state_);
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                output.writeInt32(6, isdisplay_);
            }
            if (((bitField0_ & 0x00000100) == 0x00000100)) {
                output.writeInt32(7, vip_);
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                output.writeEnum(20, actionType_.getNumber());
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                output.writeEnum(21, conflictType_.getNumber());
            }
        }

        /**
         * Java serialization goes through the superclass's replacement object.
         */
        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static WhitelistEntry.Builder newBuilder() {
            return WhitelistEntry.Builder.create();
        }
        public WhitelistEntry getDefaultInstanceForType() { return defaultInstance; }
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Copies only the present fields of prototype into a fresh builder.
         */
        public static Builder newBuilder(WhitelistEntry prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        public Builder toBuilder() { return newBuilder(this); }

        /**
         * Tracks presence with the same nine bits as the message; state_, isdisplay_ and vip_ are
         * declared further down, next to their setters.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<WhitelistEntry, WhitelistEntry.Builder> {
            private Object guid_ = "";
            private int bitField0_;
            private java.lang.Object luid_ = "";
            private java.lang.Object Id_ = "";
            private java.lang.Object notes_ = "";
            private CommonProtos.ActionType actionType_ = CommonProtos.ActionType.UNDEFINE;
            private CommonProtos.ConflictType conflictType_ = CommonProtos.ConflictType.UNKNOWN;

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static WhitelistEntry.Builder create() {
                return new WhitelistEntry.Builder();
            }

            /**
             * Resets all nine values to their defaults and drops every presence bit.
             */
            public Builder clear() {
                super.clear();
                guid_ = "";
                luid_ = "";
                Id_ = "";
                notes_ = "";
                actionType_ = CommonProtos.ActionType.UNDEFINE;
                conflictType_ = CommonProtos.ConflictType.UNKNOWN;
                state_ = 0;
                isdisplay_ = 0;
                vip_ = 0;
                bitField0_ = 0;
                return this;
            }

            public WhitelistEntry getDefaultInstanceForType() {
                return WhitelistEntry.getDefaultInstance();
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * Only fields present in the built snapshot carry over to the copy.
             */
            public WhitelistEntry.Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            /**
             * Cannot throw, since isInitialized is always true for this type.
             */
            public WhitelistEntry build() {
                WhitelistEntry result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies all nine values but only the set bits. For example, a builder with bits 0x01
             * and 0x100 yields a message where hasGuid and hasVip are true, hasState is false and
             * getState reads 0.
             */
            public WhitelistEntry buildPartial() {
                WhitelistEntry result = new WhitelistEntry(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.guid_ = guid_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.luid_ = luid_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.Id_ = Id_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.notes_ = notes_;
                if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
                    to_bitField0_ |= 0x00000040;
                }
                result.state_ = state_;
                if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
                    to_bitField0_ |= 0x00000080;
                }
                result.isdisplay_ = isdisplay_;
                if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
                    to_bitField0_ |= 0x00000100;
                }
                result.vip_ = vip_;
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000010;
                }
                result.actionType_ = actionType_;
                if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
                    to_bitField0_ |= 0x00000020;
                }
                result.conflictType_ = conflictType_;
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * Overwrites only the fields present in other, including the two extra int fields;
             * everything else is left as it is.
             */
            public WhitelistEntry.Builder mergeFrom(WhitelistEntry other) {
                if (other == WhitelistEntry.getDefaultInstance()) {
                    return this;
                }
                if (other.hasGuid()) {
                    setGuid(other.getGuid());
                }
                if (other.hasLuid()) {
                    setLuid(other.getLuid());
                }
                if (other.hasId()) {
                    setId(other.getId());
                }
                if (other.hasNotes()) {
                    setNotes(other.getNotes());
                }
                if (other.hasState()) {
                    setState(other.getState());
                }
                if (other.hasIsdisplay()) {
                    setIsdisplay(other.getIsdisplay());
                }
                if (other.hasVip()) {
                    setVip(other.getVip());
                }
                if (other.hasActionType()) {
                    setActionType(other.getActionType());
                }
                if (other.hasConflictType()) {
                    setConflictType(other.getConflictType());
                }
                return this;
            }

            /**
             * Handles the same tags as the BlacklistEntry parser plus 48 and 56, which are fields
             * 6 and 7 as varints: 6 * 8 = 48 and 7 * 8 = 56. A repeated tag overwrites the earlier
             * value.
             */
            public WhitelistEntry.Builder mergeFrom(com.google.protobuf.CodedInputStream input, com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10: {
                            bitField0_ |= 0x00000001;
                            guid_ = input.readBytes();
                            break;
                        }
                        case 18: {
                            bitField0_ |= 0x00000002;
                            luid_ = input.readBytes();
                            break;
                        }
                        case 26: {
                            bitField0_ |= 0x00000004;
                            Id_ = input.readBytes();
                            break;
                        }
                        case 34: {
                            bitField0_ |= 0x00000008;
                            notes_ = input.readBytes();
                            break;
                        }
                        case 40: {
                            bitField0_ |= 0x00000040;
                            state_ = input.readInt32();
                            break;
                        }
                        case 48: {
                            bitField0_ |= 0x00000080;
                            isdisplay_ = input.readInt32();
                            break;
                        }
                        case 56: {
                            bitField0_ |= 0x00000100;
                            vip_ = input.readInt32();
                            break;
                        }
                        // An unrecognized action number is dropped, and the bit stays as it was.
                        case 160: {
                            int rawValue = input.readEnum();
                            CommonProtos.ActionType value = CommonProtos.ActionType.valueOf(rawValue);
                            if (value == null) {
                                break;
                            }
                            bitField0_ |= 0x00000010;
                            actionType_ = value;
                            break;
                        }
                        case 168: {
                            int rawValue = input.readEnum();
                            CommonProtos.ConflictType value = CommonProtos.ConflictType.valueOf(rawValue);
                            if (value == null) {
                                break;
                            }
                            bitField0_ |= 0x00000020;
                            conflictType_ = value;
                            break;
                        }
                        // Unknown tags are skipped; a false return from parseUnknownField ends
                        // parsing early.
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            /**
             * Rejects null so the string accessors never see it; any value marks guid present.
             */
            public WhitelistEntry.Builder setGuid(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                guid_ = value;
                return this;
            }

            public WhitelistEntry.Builder setLuid(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                luid_ = value;
                return this;
            }

            public WhitelistEntry.Builder setId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                Id_ = value;
                return this;
            }

            public WhitelistEntry.Builder setNotes(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                notes_ = value;
                return this;
            }

            /**
             * Starts at 0 without an initializer; its presence is bit 0x40.
             */
            private int state_;
            public boolean hasState() {
                return ((bitField0_ & 0x00000040) == 0x00000040);
            }
            public int getState() {
                return state_;
            }
            public WhitelistEntry.Builder setState(int value) {
                bitField0_ |= 0x00000040;
                state_ = value;
                return this;
            }

            private int isdisplay_;
            public boolean hasIsdisplay() {
                return ((bitField0_ & 0x00000080) == 0x00000080);
            }
            public int getIsdisplay() {
                return isdisplay_;
            }
            /**
             * No range check: any int32 is stored and marked present with bit 0x80.
             */
            public WhitelistEntry.Builder setIsdisplay(int value) {
                bitField0_ |= 0x00000080;
                isdisplay_ = value;
                return this;
            }

            private int vip_;
            public boolean hasVip() {
                return ((bitField0_ & 0x00000100) == 0x00000100);
            }
            public int getVip() {
                return vip_;
            }
            /**
             * No range check: any int32 is stored and marked present with bit 0x100.
             */
            public WhitelistEntry.Builder setVip(int value) {
                bitField0_ |= 0x00000100;
                vip_ = value;
                return this;
            }

            /**
             * Null is rejected because the size and write passes call getNumber on this value.
             */
            public WhitelistEntry.Builder setActionType(CommonProtos.ActionType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000010;
                actionType_ = value;
                return this;
            }

            public WhitelistEntry.Builder setConflictType(CommonProtos.ConflictType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000020;
                conflictType_ = value;
                return this;
            }
        }
    }

    /**
     * Five optional fields: three strings numbered 1 to 3 and the same two enums, numbered 20 and
     * 21, as the other entries, with no int fields.
     */
    public static final class KeywordEntry extends GeneratedMessageLite {

        /**
         * Shared empty instance; the static block fills it, and with no bits set it encodes to
         * zero bytes.
         */
        private static final KeywordEntry defaultInstance = new KeywordEntry(true);

        static {
            defaultInstance.initFields();
        }

        /**
         * Presence bits: 0x01 guid, 0x02 luid, 0x04 keyword, 0x08 actionType, 0x10 conflictType.
         * Unlike in the other entries, the enum bits follow directly after the strings.
         */
        private int bitField0_;
        /**
         * A String or a ByteString, as with the other string fields.
         */
        private Object guid_;
        private java.lang.Object luid_;
        private java.lang.Object keyword_;
        private CommonProtos.ActionType actionType_;
        private CommonProtos.ConflictType conflictType_;

        private KeywordEntry(Builder builder) {
            super(builder);
        }

        private KeywordEntry(boolean noInit) {
        }

        public boolean hasGuid() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * Caches the decoded String only when the bytes are valid UTF-8.
         */
        public String getGuid() {
            Object ref = guid_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs)) {
                    guid_ = s;
                }
                return s;
            }
        }

        /**
         * Encodes once and keeps the ByteString for later size and write passes.
         */
        private ByteString getGuidBytes() {
            Object ref = guid_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                guid_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public boolean hasLuid() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        public String getLuid() {
            Object ref = luid_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs)) {
                    luid_ = s;
                }
                return s;
            }
        }

        private com.google.protobuf.ByteString getLuidBytes() {
            Object ref = luid_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                luid_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public boolean hasKeyword() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        /**
         * Decodes lazily like the other string getters; a keyword read with invalid UTF-8 keeps
         * its raw bytes, and each call returns a freshly decoded String with replacement
         * characters.
         */
        public String getKeyword() {
            Object ref = keyword_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs)) {
                    keyword_ = s;
                }
                return s;
            }
        }

        private com.google.protobuf.ByteString getKeywordBytes() {
            Object ref = keyword_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                keyword_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public boolean hasActionType() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }

        /**
         * Reads UNDEFINE when absent; presence here is bit 0x08.
         */
        public CommonProtos.ActionType getActionType() {
            return actionType_;
        }

        public boolean hasConflictType() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }

        public CommonProtos.ConflictType getConflictType() {
            return conflictType_;
        }

        /**
         * Called only from the static block, for the default instance.
         */
        private void initFields() {
            guid_ = "";
            luid_ = "";
            keyword_ = "";
            actionType_ = CommonProtos.ActionType.UNDEFINE;
            conflictType_ = CommonProtos.ConflictType.UNKNOWN;
        }

        private byte memoizedIsInitialized = -1;

        /**
         * Always true; there are no required fields to check.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;

            memoizedIsInitialized = 1;
            return true;
        }

        private int memoizedSerializedSize = -1;

        /**
         * For example, keyword "abcd" (4 bytes) and an actionType with number 1 give (1 + 1 + 4) +
         * (2 + 1) = 9, and an entry with no bits set gives 0.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream.computeBytesSize(1, getGuidBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream.computeBytesSize(2, getLuidBytes());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream.computeBytesSize(3, getKeywordBytes());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream.computeEnumSize(20, actionType_.getNumber());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                size += CodedOutputStream.computeEnumSize(21, conflictType_.getNumber());
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Writes the three strings and then the two enums, matching the order of the size pass.
         */
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws IOException {
            // Fills the size memo and caches the string encodings before writing.
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, getGuidBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeBytes(2, getLuidBytes());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeBytes(3, getKeywordBytes());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeEnum(20, actionType_.getNumber());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                output.writeEnum(21, conflictType_.getNumber());
            }
        }

        public static KeywordEntry getDefaultInstance() {
            return defaultInstance;
        }

        /**
         * Java serialization goes through the superclass's replacement object.
         */
        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static KeywordEntry.Builder newBuilder() {
            return KeywordEntry.Builder.create();
        }
        public KeywordEntry getDefaultInstanceForType() { return defaultInstance; }
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Copies only the present fields of prototype.
         */
        public static Builder newBuilder(KeywordEntry prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        public Builder toBuilder() { return newBuilder(this); }

        /**
         * Uses the same five-bit layout as the message's bitField0_.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<KeywordEntry, KeywordEntry.Builder> {
            private int bitField0_;
            private Object guid_ = "";
            private java.lang.Object luid_ = "";
            private java.lang.Object keyword_ = "";
            private CommonProtos.ActionType actionType_ = CommonProtos.ActionType.UNDEFINE;
            private CommonProtos.ConflictType conflictType_ = CommonProtos.ConflictType.UNKNOWN;

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static KeywordEntry.Builder create() {
                return new KeywordEntry.Builder();
            }

            /**
             * Restores the defaults and clears every presence bit.
             */
            public Builder clear() {
                super.clear();
                guid_ = "";
                luid_ = "";
                keyword_ = "";
                actionType_ = CommonProtos.ActionType.UNDEFINE;
                conflictType_ = CommonProtos.ConflictType.UNKNOWN;
                bitField0_ = 0;
                return this;
            }

            public KeywordEntry getDefaultInstanceForType() {
                return KeywordEntry.getDefaultInstance();
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * Carries over only the fields present in the built snapshot.
             */
            public KeywordEntry.Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            /**
             * Cannot throw, since isInitialized is always true for this type.
             */
            public KeywordEntry build() {
                KeywordEntry result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies all five values but only the set bits, so unset fields read as absent in the
             * message.
             */
            public KeywordEntry buildPartial() {
                KeywordEntry result = new KeywordEntry(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.guid_ = guid_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.luid_ = luid_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.keyword_ = keyword_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.actionType_ = actionType_;
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000010;
                }
                result.conflictType_ = conflictType_;
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * Overwrites only the fields present in other.
             */
            public KeywordEntry.Builder mergeFrom(KeywordEntry other) {
                if (other == KeywordEntry.getDefaultInstance()) {
                    return this;
                }
                if (other.hasGuid()) {
                    setGuid(other.getGuid());
                }
                if (other.hasLuid()) {
                    setLuid(other.getLuid());
                }
                if (other.hasKeyword()) {
                    setKeyword(other.getKeyword());
                }
                if (other.hasActionType()) {
                    setActionType(other.getActionType());
                }
                if (other.hasConflictType()) {
                    setConflictType(other.getConflictType());
                }
                return this;
            }

            /**
             * Recognizes tags 10, 18 and 26 for the strings and 160 and 168 for the enums. Tags 34
             * and 40, which carry notes and state in the other entries, are skipped here as
             * unknown.
             */
            public KeywordEntry.Builder mergeFrom(
                    com.google.protobuf.CodedInputStream input,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10: {
                            bitField0_ |= 0x00000001;
                            guid_ = input.readBytes();
                            break;
                        }
                        case 18: {
                            bitField0_ |= 0x00000002;
                            luid_ = input.readBytes();
                            break;
                        }
                        case 26: {
                            bitField0_ |= 0x00000004;
                            keyword_ = input.readBytes();
                            break;
                        }
                        // 160 is field 20 as a varint; a number that valueOf does not recognize is
                        // dropped, leaving the field and bit 0x08 unchanged.
                        case 160: {
                            int rawValue = input.readEnum();
                            CommonProtos.ActionType value = CommonProtos.ActionType.valueOf(rawValue);
                            if (value == null) {
                                break;
                            }
                            bitField0_ |= 0x00000008;
                            actionType_ = value;
                            break;
                        }
                        // 168 is field 21 as a varint; unrecognized numbers are dropped and bit
                        // 0x10 stays as it was.
                        case 168: {
                            int rawValue = input.readEnum();
                            CommonProtos.ConflictType value = CommonProtos.ConflictType.valueOf(rawValue);
                            if (value == null) {
                                break;
                            }
                            bitField0_ |= 0x00000010;
                            conflictType_ = value;
                            break;
                        }
                        // Unknown tags are skipped; a false return from parseUnknownField ends
                        // parsing early.
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public KeywordEntry.Builder setGuid(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                guid_ = value;
                return this;
            }

            public KeywordEntry.Builder setLuid(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                luid_ = value;
                return this;
            }

            /**
             * Rejects null; any other value, including "", marks the keyword present with bit
             * 0x04.
             */
            public KeywordEntry.Builder setKeyword(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                keyword_ = value;
                return this;
            }

            /**
             * Sets bit 0x08 here, not 0x10 as in the other entry builders.
             */
            public KeywordEntry.Builder setActionType(CommonProtos.ActionType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                actionType_ = value;
                return this;
            }

            /**
             * Sets bit 0x10 here, not 0x20 as in the other entry builders.
             */
            public KeywordEntry.Builder setConflictType(CommonProtos.ConflictType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000010;
                conflictType_ = value;
                return this;
            }
        }
    }

    /**
     * Container with three repeated message fields: blacklist entries as field 1, whitelist
     * entries as field 2 and keyword entries as field 3, each kept in insertion order.
     */
    public static final class AntiSpam extends GeneratedMessageLite {

        /**
         * Shared instance whose three lists are empty, so it encodes to zero bytes.
         */
        private static final AntiSpam defaultInstance = new AntiSpam(true);

        static {
            defaultInstance.initFields();
        }

        /**
         * In a built message this is an empty list, an unmodifiable wrapper made by buildPartial,
         * or a list taken as it is from a merged message; it is not null.
         */
        private List<BlacklistEntry> blacklist_;

        /**
         * Returns the stored list itself rather than a copy.
         */
        public List<BlacklistEntry> getBlacklistList() {
            return blacklist_;
        }

        public int getBlacklistCount() {
            return blacklist_.size();
        }

        private List<WhitelistEntry> whitelist_;

        /**
         * Returns the stored list itself, in one of the same three forms as the blacklist.
         */
        public List<WhitelistEntry> getWhitelistList() {
            return whitelist_;
        }

        public int getWhitelistCount() {
            return whitelist_.size();
        }

        private List<KeywordEntry> keyword_;

        /**
         * Returns the stored list itself, in one of the same three forms as the blacklist.
         */
        public List<KeywordEntry> getKeywordList() {
            return keyword_;
        }

        public int getKeywordCount() {
            return keyword_.size();
        }

        /**
         * Used only for the default instance; the shared empty lists reject additions.
         */
        private void initFields() {
            blacklist_ = Collections.emptyList();
            whitelist_ = Collections.emptyList();
            keyword_ = Collections.emptyList();
        }

        private byte memoizedIsInitialized = -1;

        /**
         * Always true; the nested entries are not checked here.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;

            memoizedIsInitialized = 1;
            return true;
        }

        private int memoizedSerializedSize = -1;

        /**
         * Each entry costs one tag byte, a varint of its own size, and that size. For example, a
         * blacklist entry of 5 bytes adds 1 + 1 + 5 = 7, and a container with no entries has size
         * 0. Computing an entry's size also fills that entry's own memo.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            for (int i = 0; i < blacklist_.size(); i++) {
                size +=
                        com.google.protobuf.CodedOutputStream
                                .computeMessageSize(1, blacklist_.get(i));
            }
            for (int i = 0; i < whitelist_.size(); i++) {
                size +=
                        com.google.protobuf.CodedOutputStream
                                .computeMessageSize(2, whitelist_.get(i));
            }
            for (int i = 0; i < keyword_.size(); i++) {
                size +=
                        com.google.protobuf.CodedOutputStream
                                .computeMessageSize(3, keyword_.get(i));
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Writes all blacklist entries, then all whitelist entries, then all keyword entries, each
         * with a length prefix taken from the entry's memoized size.
         */
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws IOException {
            // Makes sure every nested entry's size is memoized before the length prefixes are
            // written.
            getSerializedSize();
            for (int i = 0; i < blacklist_.size(); i++) {
                output.writeMessage(1, blacklist_.get(i));
            }
            for (int i = 0; i < whitelist_.size(); i++) {
                output.writeMessage(2, whitelist_.get(i));
            }
            for (int i = 0; i < keyword_.size(); i++) {
                output.writeMessage(3, keyword_.get(i));
            }
        }

        /**
         * The lists are assigned by buildPartial right after this returns.
         */
        private AntiSpam(Builder builder) {
            super(builder);
        }

        private AntiSpam(boolean noInit) {
        }

        public static AntiSpam getDefaultInstance() {
            return defaultInstance;
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static AntiSpam.Builder newBuilder() {
            return AntiSpam.Builder.create();
        }
        public AntiSpam getDefaultInstanceForType() { return defaultInstance; }
        public Builder newBuilderForType() { return newBuilder(); }
        public Builder toBuilder() { return newBuilder(this); }

        /**
         * The new builder shares the prototype's lists until its first add copies them.
         */
        public static AntiSpam.Builder newBuilder(AntiSpam prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        /**
         * Builder whose lists may be shared with built messages or merged sources; every change
         * goes through an ensure method that copies first when needed.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<AntiSpam, AntiSpam.Builder> {

            /**
             * Bits 0x01, 0x02 and 0x04 say that blacklist_, whitelist_ and keyword_ respectively
             * are ArrayLists owned by this builder and may be changed in place. A clear bit means
             * the list may be shared or immutable and must be copied before any change.
             */
            private int bitField0_;

            /**
             * Starts as the shared immutable empty list with its bit clear, so the first add
             * allocates an ArrayList.
             */
            private List<BlacklistEntry> blacklist_ = Collections.emptyList();

            private List<WhitelistEntry> whitelist_ = Collections.emptyList();

            private List<KeywordEntry> keyword_ = Collections.emptyList();

            // Construct using com.miui.milk.model.AntiSpamProtos.AntiSpam.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static AntiSpam.Builder create() {
                return new AntiSpam.Builder();
            }

            /**
             * Replaces the lists instead of clearing them in place, because they may be shared
             * with a built message.
             */
            public Builder clear() {
                super.clear();
                blacklist_ = Collections.emptyList();
                whitelist_ = Collections.emptyList();
                keyword_ = Collections.emptyList();
                bitField0_ = 0;
                return this;
            }

            public AntiSpam getDefaultInstanceForType() {
                return AntiSpam.getDefaultInstance();
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * buildPartial freezes the current lists, so the clone and this builder then share
             * them until either one adds an entry.
             */
            public AntiSpam.Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public AntiSpam build() {
                AntiSpam result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Wraps each owned list in an unmodifiable view and clears its bit, so the message
             * gets a read-only list and the next add here copies into a new ArrayList instead of
             * changing the message. For example, add two blacklist entries, build, then add a
             * third: the first message still has two.
             */
            public AntiSpam buildPartial() {
                AntiSpam result = new AntiSpam(this);
                int from_bitField0_ = bitField0_;
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    blacklist_ = Collections.unmodifiableList(blacklist_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.blacklist_ = blacklist_;
                if (((bitField0_ & 0x00000002) == 0x00000002)) {
                    whitelist_ = Collections.unmodifiableList(whitelist_);
                    bitField0_ = (bitField0_ & ~0x00000002);
                }
                result.whitelist_ = whitelist_;
                if (((bitField0_ & 0x00000004) == 0x00000004)) {
                    keyword_ = Collections.unmodifiableList(keyword_);
                    bitField0_ = (bitField0_ & ~0x00000004);
                }
                result.keyword_ = keyword_;
                return result;
            }

            /**
             * Appends other's entries after this builder's own. When a list here is empty, it
             * adopts other's list object without copying and clears its bit, so any later add
             * copies first. Otherwise it makes its own list mutable and appends: 2 entries plus 3
             * from other give 5, in order.
             */
            public AntiSpam.Builder mergeFrom(AntiSpam other) {
                if (other == AntiSpam.getDefaultInstance()) return this;
                if (!other.blacklist_.isEmpty()) {
                    if (blacklist_.isEmpty()) {
                        blacklist_ = other.blacklist_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        ensureBlacklistIsMutable();
                        blacklist_.addAll(other.blacklist_);
                    }
                }
                if (!other.whitelist_.isEmpty()) {
                    if (whitelist_.isEmpty()) {
                        whitelist_ = other.whitelist_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                    } else {
                        ensureWhitelistIsMutable();
                        whitelist_.addAll(other.whitelist_);
                    }
                }
                if (!other.keyword_.isEmpty()) {
                    if (keyword_.isEmpty()) {
                        keyword_ = other.keyword_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                    } else {
                        ensureKeywordIsMutable();
                        keyword_.addAll(other.keyword_);
                    }
                }
                return this;
            }

            /**
             * Tags 10, 18 and 26 are fields 1, 2 and 3 with wire type 2. Each entry is read as a
             * length-delimited nested message into a fresh builder and then appended, so repeated
             * tags accumulate instead of overwriting.
             */
            public AntiSpam.Builder mergeFrom(
                    com.google.protobuf.CodedInputStream input,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;

                        case 10: {
                            BlacklistEntry.Builder subBuilder = BlacklistEntry.newBuilder();
                            input.readMessage(subBuilder, extensionRegistry);
                            // buildPartial is enough here, because the entry types have no
                            // required fields.
                            addBlacklist(subBuilder.buildPartial());
                            break;
                        }
                        case 18: {
                            WhitelistEntry.Builder subBuilder = WhitelistEntry.newBuilder();
                            input.readMessage(subBuilder, extensionRegistry);
                            addWhitelist(subBuilder.buildPartial());
                            break;
                        }
                        case 26: {
                            KeywordEntry.Builder subBuilder = KeywordEntry.newBuilder();
                            input.readMessage(subBuilder, extensionRegistry);
                            addKeyword(subBuilder.buildPartial());
                            break;
                        }
                        // Unknown tags are skipped; a false return from parseUnknownField ends
                        // parsing with the entries read so far.
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            /**
             * The first time this builder changes the list, copies it into a new ArrayList,
             * whether it was shared, empty or unmodifiable, then sets the bit so later calls reuse
             * that copy.
             */
            private void ensureBlacklistIsMutable() {
                if (!((bitField0_ & 0x00000001) == 0x00000001)) {
                    blacklist_ = new ArrayList<BlacklistEntry>(blacklist_);
                    bitField0_ |= 0x00000001;
                }
            }

            /**
             * Null is rejected so that getSerializedSize and writeTo never meet a null element.
             */
            public AntiSpam.Builder addBlacklist(BlacklistEntry value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureBlacklistIsMutable();
                blacklist_.add(value);
                return this;
            }

            /**
             * Copies the whitelist into an owned ArrayList before the first change and marks it
             * with bit 0x02.
             */
            private void ensureWhitelistIsMutable() {
                if (!((bitField0_ & 0x00000002) == 0x00000002)) {
                    whitelist_ = new ArrayList<WhitelistEntry>(whitelist_);
                    bitField0_ |= 0x00000002;
                }
            }

            /**
             * Null is rejected; the entry is appended after any existing ones.
             */
            public AntiSpam.Builder addWhitelist(WhitelistEntry value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureWhitelistIsMutable();
                whitelist_.add(value);
                return this;
            }

            /**
             * Copies the keyword list into an owned ArrayList before the first change and marks it
             * with bit 0x04.
             */
            private void ensureKeywordIsMutable() {
                if (!((bitField0_ & 0x00000004) == 0x00000004)) {
                    keyword_ = new ArrayList<KeywordEntry>(keyword_);
                    bitField0_ |= 0x00000004;
                }
            }

            /**
             * Null is rejected; entries keep the order in which they are added.
             */
            public AntiSpam.Builder addKeyword(KeywordEntry value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureKeywordIsMutable();
                keyword_.add(value);
                return this;
            }

        }

    }

}
