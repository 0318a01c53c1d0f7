/*
 * Defines protocol-buffer lite message types for a call-history record (Call) and a list of such
 * records (Calllog), plus the ActionType and CallType enums whose numbers those messages carry.
 * Call holds eight optional fields, each tracked by one bit of bitField0_, and Calllog wraps a
 * repeated list of Call messages under field 1. Data enters either through the static parseFrom
 * methods, which feed input into a fresh Builder's tag loop and finish with buildParsed, or
 * through builder setters followed by build. It leaves through writeTo, which first calls
 * getSerializedSize so sizes and UTF-8 byte forms are cached before anything is written. Built
 * messages are immutable, while each Builder owns mutable state that buildPartial hands over to a
 * new message.
 */
package com.miui.milk.model;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder class for the enum, message, builder and interface types nested below; it keeps no state
 * of its own.
 */
public final class CalllogProtos {

    /**
     * Private so the holder is never instantiated; every member is a static nested type or a
     * static method.
     */
    private CalllogProtos() {
    }

    /**
     * Has an empty body because none of the types below declare extensions, so the registry passed
     * in is left unchanged.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * 生成enum，syncmilk 同步的数据状态
     * Protobuf enum {@code com.miui.milk.model.ActionType}
     */
    public enum ActionType
            implements Internal.EnumLite {
        /**
         * The second constructor argument is the number written on the wire and returned by
         * getNumber; when Call's field 20 is absent it reads as UNDEFINE, number 0.
         */
        UNDEFINE(0, 0),
        NEW(1, 1),
        UPDATE(2, 2),
        DELETE(3, 3);

        /**
         * <code>UNDEFINE = 0;</code>
         */
        public static final int UNDEFINE_VALUE = 0;
        /**
         * <code>NEW = 1;</code>
         */
        public static final int NEW_VALUE = 1;
        /**
         * <code>UPDATE = 2;</code>
         */
        public static final int UPDATE_VALUE = 2;
        /**
         * <code>DELETE = 3;</code>
         */
        public static final int DELETE_VALUE = 3;
        /**
         * Lookup handed to the protobuf runtime through internalGetValueMap; it routes straight to
         * valueOf, so numbers without a constant map to null.
         */
        private static Internal.EnumLiteMap<ActionType> internalValueMap = new Internal.EnumLiteMap<ActionType>() {
            public ActionType findValueByNumber(int number) {
                return ActionType.valueOf(number);
            }
        };
        private final int value;

        /**
         * Only the second argument is stored; it becomes the value returned by getNumber.
         */
        private ActionType(int index, int value) {
            this.value = value;
        }

        public final int getNumber() {
            return value;
        }

        /**
         * Maps a wire number back to its constant, for example 2 gives UPDATE; any number outside
         * 0 to 3 returns null, which Call.Builder.mergeFrom treats as a value to skip.
         */
        public static ActionType valueOf(int value) {
            ActionType t = null;
            switch (value) {
                case 0:
                    t = UNDEFINE;
                    break;
                case 1:
                    t = NEW;
                    break;
                case 2:
                    t = UPDATE;
                    break;
                case 3:
                    t = DELETE;
                    break;
            }
            return t;
        }

        public static Internal.EnumLiteMap<ActionType> internalGetValueMap() {
            return internalValueMap;
        }

    }

    /**
     * Protobuf type {@code com.miui.milk.model.Call}
     */
    public static final class Call extends
            GeneratedMessageLite
            implements CallOrBuilder {
        // Use Call.newBuilder() to construct.
        private Call(Builder builder) {
            // Used only by Builder.buildPartial, which then copies every field value and the
            // selected presence bits into the new instance.
            super(builder);
        }

        /**
         * Field-less constructor used only for the shared default instance; the static block at
         * the end of the class calls initFields on it afterwards.
         */
        private Call(boolean noInit) {
        }

        /**
         * Shared empty message created in the static block; Builder.mergeFrom compares against it
         * by reference to skip a merge that would change nothing.
         */
        private static final Call defaultInstance;

        public static Call getDefaultInstance() {
            return defaultInstance;
        }

        public Call getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Kind of call carried in field 6 of Call; its numbers start at 1, so no constant has
         * number 0, and an absent field reads as MISSED, the default set by initFields and by
         * Builder.clear.
         */
        public enum CallType
                implements Internal.EnumLite {
            INCOMING(0, 1),
            OUTGOING(1, 2),
            MISSED(2, 3),
            ;

            /**
             * <code>INCOMING = 1;</code>
             */
            public static final int INCOMING_VALUE = 1;
            /**
             * <code>OUTGOING = 2;</code>
             */
            public static final int OUTGOING_VALUE = 2;
            /**
             * <code>MISSED = 3;</code>
             */
            public static final int MISSED_VALUE = 3;
            /**
             * Same lookup arrangement as ActionType's map: it delegates to valueOf and yields null
             * for numbers with no constant.
             */
            private static Internal.EnumLiteMap<CallType> internalValueMap = new Internal.EnumLiteMap<CallType>() {
                public CallType findValueByNumber(int number) {
                    return CallType.valueOf(number);
                }
            };
            private final int value;

            private CallType(int index, int value) {
                this.value = value;
            }

            public final int getNumber() {
                return value;
            }

            /**
             * Returns null for 0 and for anything above 3; for example a 4 read from the wire
             * gives null, and the parser then leaves the type field unset.
             */
            public static CallType valueOf(int value) {
                CallType t = null;
                switch (value) {
                    case 1:
                        t = INCOMING;
                        break;
                    case 2:
                        t = OUTGOING;
                        break;
                    case 3:
                        t = MISSED;
                        break;
                }
                return t;
            }

            public static Internal.EnumLiteMap<CallType> internalGetValueMap() {
                return internalValueMap;
            }
        }

        /**
         * Presence bits for the eight optional fields: 0x01 guid, 0x02 luid, 0x04 number, 0x08
         * date, 0x10 duration, 0x20 type, 0x40 new, 0x80 actionType; writeTo and getSerializedSize
         * emit a field only when its bit is set.
         */
        private int bitField0_;
        // 通话记录ID
        public static final int GUID_FIELD_NUMBER = 1;
        /**
         * Holds either a String or a ByteString: parsing stores raw bytes, and the two accessors
         * below convert between the forms and cache the result back into this field.
         */
        private Object guid_;

        public boolean hasGuid() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * <code>optional string guid = 1;</code>
         */
        public String getGuid() {
            Object ref = guid_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                // The bytes are decoded on every call until they turn out to be valid UTF-8; only
                // then is the String cached, so invalid input keeps its original bytes for
                // reserialization and is re-decoded each time.
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs)) {
                    guid_ = s;
                }
                return s;
            }
        }

        /**
         * Reverse conversion used by writeTo and getSerializedSize: a String is encoded to UTF-8
         * once and the ByteString replaces it, so the size computed first and the bytes written
         * later come from the same object.
         */
        private ByteString getGuidBytes() {
            Object ref = guid_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                guid_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        // 通话记录ID
        public static final int LUID_FIELD_NUMBER = 2;
        /**
         * Same String-or-ByteString scheme as guid_, with presence bit 0x02.
         */
        private Object luid_;

        public boolean hasLuid() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        /**
         * <code>optional string luid = 2;</code>
         */
        public String getLuid() {
            // Same caching rule as getGuid: decoded text replaces the bytes only when they are
            // valid UTF-8.
            Object ref = luid_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs)) {
                    luid_ = s;
                }
                return s;
            }
        }

        private ByteString getLuidBytes() {
            Object ref = luid_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                luid_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        // 电话号码
        public static final int NUMBER_FIELD_NUMBER = 3;
        /**
         * Same String-or-ByteString scheme as guid_, with presence bit 0x04.
         */
        private Object number_;

        public boolean hasNumber() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        /**
         * <code>optional string number = 3;</code>
         */
        public String getNumber() {
            // Follows the getGuid caching rule for field 3.
            Object ref = number_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs)) {
                    number_ = s;
                }
                return s;
            }
        }

        private ByteString getNumberBytes() {
            Object ref = number_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                number_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        // 通话日期
        public static final int DATE_FIELD_NUMBER = 4;
        /**
         * Kept as text, not parsed into a time value; same String-or-ByteString scheme as guid_,
         * with presence bit 0x08.
         */
        private Object date_;

        public boolean hasDate() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }

        /**
         * <code>optional string date = 4;</code>
         */
        public String getDate() {
            Object ref = date_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs)) {
                    date_ = s;
                }
                return s;
            }
        }

        private ByteString getDateBytes() {
            Object ref = date_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                date_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        // 通话时长
        public static final int DURATION_FIELD_NUMBER = 5;
        /**
         * Stored as a signed 64-bit value and written as int64, so a negative duration takes ten
         * bytes on the wire; presence bit 0x10.
         */
        private long duration_;

        public boolean hasDuration() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }

        /**
         * <code>optional int64 duration = 5;</code>
         */
        public long getDuration() {
            return duration_;
        }

        // 通话类型
        public static final int TYPE_FIELD_NUMBER = 6;
        /**
         * Never null: initFields and the builder start it at MISSED, and the parser assigns only
         * non-null results of CallType.valueOf.
         */
        private CallType type_;

        public boolean hasType() {
            return ((bitField0_ & 0x00000020) == 0x00000020);
        }

        /**
         * <code>optional .com.miui.milk.model.Call.CallType type = 6;</code>
         */
        public CallType getType() {
            return type_;
        }

        // 是否未读
        public static final int NEW_FIELD_NUMBER = 7;
        /**
         * Written as int32 field 7 under presence bit 0x40 and defaults to 0; like duration, a
         * negative value encodes in ten bytes.
         */
        private int new_;

        public boolean hasNew() {
            return ((bitField0_ & 0x00000040) == 0x00000040);
        }

        /**
         * <code>optional int32 new = 7;</code>
         */
        public int getNew() {
            return new_;
        }

        // 数据状态
        public static final int ACTIONTYPE_FIELD_NUMBER = 20;
        /**
         * Defaults to UNDEFINE under presence bit 0x80; its field number 20 gives tag 160, which
         * needs two varint bytes.
         */
        private ActionType actionType_;

        public boolean hasActionType() {
            return ((bitField0_ & 0x00000080) == 0x00000080);
        }

        /**
         * <code>optional .com.miui.milk.model.ActionType actionType = 20;</code>
         */
        public ActionType getActionType() {
            return actionType_;
        }

        /**
         * Called only on the default instance from the static block; built messages get their
         * values from Builder.buildPartial instead.
         */
        private void initFields() {
            guid_ = "";
            luid_ = "";
            number_ = "";
            date_ = "";
            duration_ = 0L;
            type_ = CallType.MISSED;
            new_ = 0;
            actionType_ = ActionType.UNDEFINE;
        }

        /**
         * Cache of the initialization check, with -1 meaning not yet computed; isInitialized only
         * ever stores 1 because Call has no required fields.
         */
        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Computing the size first caches it and also turns each present string field into its
            // ByteString form, so the writes below reuse those cached bytes.
            getSerializedSize();
            // Fields go out in ascending field-number order and only when their presence bit is
            // set, so a message with only guid and duration set yields exactly two entries.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, getGuidBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeBytes(2, getLuidBytes());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeBytes(3, getNumberBytes());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeBytes(4, getDateBytes());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                output.writeInt64(5, duration_);
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                output.writeEnum(6, type_.getNumber());
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                output.writeInt32(7, new_);
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                output.writeEnum(20, actionType_.getNumber());
            }
        }

        /**
         * -1 marks the size as not yet computed; the message is immutable, so the value found on
         * the first call stays valid.
         */
        private int memoizedSerializedSize = -1;

        /**
         * Sums the encoded size of each present field, tag included; for example a guid of "ab"
         * costs 4 bytes (tag byte 10, one length byte, two data bytes) and actionType DELETE costs
         * 3 (two bytes for tag 160, one for the value 3).
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeBytesSize(1, getGuidBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeBytesSize(2, getLuidBytes());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                        .computeBytesSize(3, getNumberBytes());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream
                        .computeBytesSize(4, getDateBytes());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                size += CodedOutputStream
                        .computeInt64Size(5, duration_);
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                size += CodedOutputStream
                        .computeEnumSize(6, type_.getNumber());
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                size += CodedOutputStream
                        .computeInt32Size(7, new_);
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                size += CodedOutputStream
                        .computeEnumSize(20, actionType_.getNumber());
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Defers Java serialization to the replacement object supplied by the base class.
         */
        protected Object writeReplace()
                throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Each parseFrom overload merges the input into a new builder and finishes with
         * buildParsed, so a failed initialization check surfaces as InvalidProtocolBufferException
         * rather than an unchecked exception.
         */
        public static Call parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data).buildParsed();
        }

        public static Call parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // The registry is passed through to the tag loop, where only parseUnknownField
            // consults it.
            return newBuilder().mergeFrom(data, extensionRegistry)
                    .buildParsed();
        }

        public static Call parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data).buildParsed();
        }

        public static Call parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data, extensionRegistry)
                    .buildParsed();
        }

        /**
         * Treats everything up to the end of the stream as one message; parseDelimitedFrom is the
         * variant for several messages written back to back.
         */
        public static Call parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return newBuilder().mergeFrom(input).buildParsed();
        }

        public static Call parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }

        /**
         * Expects a varint length prefix before the message and returns null instead of throwing
         * when the stream is already at its end.
         */
        public static Call parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input)) {
                return builder.buildParsed();
            } else {
                return null;
            }
        }

        public static Call parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
                return builder.buildParsed();
            } else {
                return null;
            }
        }

        public static Call parseFrom(
                CodedInputStream input)
                throws java.io.IOException {
            return newBuilder().mergeFrom(input).buildParsed();
        }

        public static Call parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }

        /**
         * Every builder starts with the same defaults as the default instance and no presence bits
         * set.
         */
        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Copies only the fields whose presence bit is set in prototype; absent fields keep the
         * builder defaults.
         */
        public static Builder newBuilder(Call prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        /**
         * Returns an independent builder, so its setters never affect this message.
         */
        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Protobuf type {@code com.miui.milk.model.Call}
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        Call, Builder>
                implements CallOrBuilder {
            // Construct using com.miui.milk.model.CalllogProtos.Call.newBuilder()
            private Builder() {
                // Calls an empty hook; Call has no message-typed fields, so there are no nested
                // builders to set up.
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Lets the base class clear its own state, then resets each field to the value
             * initFields gives the default instance and drops every presence bit.
             */
            public Builder clear() {
                super.clear();
                guid_ = "";
                bitField0_ = (bitField0_ & ~0x00000001);
                luid_ = "";
                bitField0_ = (bitField0_ & ~0x00000002);
                number_ = "";
                bitField0_ = (bitField0_ & ~0x00000004);
                date_ = "";
                bitField0_ = (bitField0_ & ~0x00000008);
                duration_ = 0L;
                bitField0_ = (bitField0_ & ~0x00000010);
                type_ = CallType.MISSED;
                bitField0_ = (bitField0_ & ~0x00000020);
                new_ = 0;
                bitField0_ = (bitField0_ & ~0x00000040);
                actionType_ = ActionType.UNDEFINE;
                bitField0_ = (bitField0_ & ~0x00000080);
                return this;
            }

            /**
             * Snapshots the builder with buildPartial and merges that into a new builder; because
             * mergeFrom copies by presence bit, the clone has the same set and unset fields.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Call getDefaultInstanceForType() {
                return Call.getDefaultInstance();
            }

            /**
             * Call's isInitialized always returns true, so this never throws and behaves like
             * buildPartial.
             */
            public Call build() {
                Call result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Used only by the static parse methods; it runs the same check as build but reports
             * failure as a checked protocol-buffer exception.
             */
            private Call buildParsed()
                    throws InvalidProtocolBufferException {
                Call result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(
                            result).asInvalidProtocolBufferException();
                }
                return result;
            }

            /**
             * Copies every value unconditionally but carries over only the presence bits that are
             * set; for example a builder with bits 0x05 (guid and number) yields a message whose
             * bitField0_ is 0x05 and whose other fields hold defaults. The builder keeps its state
             * and can be reused.
             */
            public Call buildPartial() {
                Call result = new Call(this);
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
                result.number_ = number_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.date_ = date_;
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000010;
                }
                result.duration_ = duration_;
                if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
                    to_bitField0_ |= 0x00000020;
                }
                result.type_ = type_;
                if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
                    to_bitField0_ |= 0x00000040;
                }
                result.new_ = new_;
                if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
                    to_bitField0_ |= 0x00000080;
                }
                result.actionType_ = actionType_;
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * The reference check skips the empty default instance; otherwise each present field
             * of other overwrites the builder's value and absent fields leave it alone, so merging
             * a message that has only number into a builder holding guid and number keeps guid and
             * replaces number.
             */
            public Builder mergeFrom(Call other) {
                if (other == Call.getDefaultInstance()) return this;
                if (other.hasGuid()) {
                    // Goes through getGuid, so bytes from a parsed message are decoded to a String
                    // before being stored.
                    setGuid(other.getGuid());
                }
                if (other.hasLuid()) {
                    setLuid(other.getLuid());
                }
                if (other.hasNumber()) {
                    setNumber(other.getNumber());
                }
                if (other.hasDate()) {
                    setDate(other.getDate());
                }
                if (other.hasDuration()) {
                    setDuration(other.getDuration());
                }
                if (other.hasType()) {
                    setType(other.getType());
                }
                if (other.hasNew()) {
                    setNew(other.getNew());
                }
                if (other.hasActionType()) {
                    setActionType(other.getActionType());
                }
                return this;
            }

            /**
             * Call has no required fields, so a builder is always ready to build.
             */
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Reads tags until the input ends; each tag is the field number shifted left three
             * bits plus the wire type, for example 34 is field 4 with wire type 2
             * (length-delimited) and 56 is field 7 with wire type 0 (varint). A field that appears
             * twice keeps its last value.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        // readTag returns 0 at the end of input, which ends this message.
                        case 0:

                            return this;
                        default: {
                            // Tags for fields not listed here go to the base class, which skips
                            // them; a false result stops parsing this message and keeps what has
                            // been read so far.
                            if (!parseUnknownField(input, extensionRegistry, tag)) {

                                return this;
                            }
                            break;
                        }
                        case 10: {
                            bitField0_ |= 0x00000001;
                            // Stores the raw bytes without checking UTF-8; conversion to a String
                            // happens later in getGuid.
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
                            number_ = input.readBytes();
                            break;
                        }
                        case 34: {
                            bitField0_ |= 0x00000008;
                            date_ = input.readBytes();
                            break;
                        }
                        case 40: {
                            bitField0_ |= 0x00000010;
                            duration_ = input.readInt64();
                            break;
                        }
                        case 48: {
                            // Reads the number and maps it; a number with no CallType constant,
                            // such as 7, is dropped and leaves both type_ and its presence bit as
                            // they were.
                            int rawValue = input.readEnum();
                            CallType value = CallType.valueOf(rawValue);
                            if (value == null) {
                            } else {
                                bitField0_ |= 0x00000020;
                                type_ = value;
                            }
                            break;
                        }
                        case 56: {
                            bitField0_ |= 0x00000040;
                            new_ = input.readInt32();
                            break;
                        }
                        // Tag 160 is field 20 shifted left three bits with varint wire type 0;
                        // unknown ActionType numbers are dropped in the same way as unknown call
                        // types.
                        case 160: {
                            int rawValue = input.readEnum();
                            ActionType value = ActionType.valueOf(rawValue);
                            if (value == null) {
                            } else {
                                bitField0_ |= 0x00000080;
                                actionType_ = value;
                            }
                            break;
                        }
                    }
                }
            }

            /**
             * Presence bits in the same layout as the message's bitField0_; buildPartial copies
             * the set ones across.
             */
            private int bitField0_;

            // 通话记录ID
            private Object guid_ = "";

            public boolean hasGuid() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            /**
             * <code>optional string guid = 1;</code>
             */
            public String getGuid() {
                // Unlike the message getter, converts any stored ByteString to a String and caches
                // it without checking UTF-8, so after this call the original bytes are no longer
                // kept.
                Object ref = guid_;
                if (!(ref instanceof String)) {
                    String s = ((ByteString) ref).toStringUtf8();
                    guid_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>optional string guid = 1;</code>
             */
            public Builder setGuid(
                    String value) {
                // Rejecting null keeps guid_ always a String or a ByteString, which the getters
                // cast to without further checks.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                guid_ = value;

                return this;
            }

            /**
             * <code>optional string guid = 1;</code>
             */
            public Builder clearGuid() {
                bitField0_ = (bitField0_ & ~0x00000001);
                // Restores the default instance's value, an empty string, along with dropping the
                // presence bit.
                guid_ = getDefaultInstance().getGuid();

                return this;
            }

            /**
             * <code>optional string guid = 1;</code>
             */
            void setGuid(ByteString value) {
                // Package-private raw-bytes setter with no null check; the bytes are decoded only
                // when getGuid is called.
                bitField0_ |= 0x00000001;
                guid_ = value;

            }

            // 通话记录ID
            private Object luid_ = "";

            public boolean hasLuid() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }

            /**
             * <code>optional string luid = 2;</code>
             */
            public String getLuid() {
                // Same lazy decoding as getGuid, applied to field 2.
                Object ref = luid_;
                if (!(ref instanceof String)) {
                    String s = ((ByteString) ref).toStringUtf8();
                    luid_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>optional string luid = 2;</code>
             */
            public Builder setLuid(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                luid_ = value;

                return this;
            }

            /**
             * <code>optional string luid = 2;</code>
             */
            public Builder clearLuid() {
                bitField0_ = (bitField0_ & ~0x00000002);
                luid_ = getDefaultInstance().getLuid();

                return this;
            }

            /**
             * <code>optional string luid = 2;</code>
             */
            void setLuid(ByteString value) {
                bitField0_ |= 0x00000002;
                luid_ = value;

            }

            // 电话号码
            private Object number_ = "";

            public boolean hasNumber() {
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }

            /**
             * <code>optional string number = 3;</code>
             */
            public String getNumber() {
                // Same lazy decoding as getGuid, applied to field 3.
                Object ref = number_;
                if (!(ref instanceof String)) {
                    String s = ((ByteString) ref).toStringUtf8();
                    number_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>optional string number = 3;</code>
             */
            public Builder setNumber(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                number_ = value;

                return this;
            }

            /**
             * <code>optional string number = 3;</code>
             */
            public Builder clearNumber() {
                bitField0_ = (bitField0_ & ~0x00000004);
                number_ = getDefaultInstance().getNumber();

                return this;
            }

            /**
             * <code>optional string number = 3;</code>
             */
            void setNumber(ByteString value) {
                bitField0_ |= 0x00000004;
                number_ = value;

            }

            // 通话日期
            private Object date_ = "";

            public boolean hasDate() {
                return ((bitField0_ & 0x00000008) == 0x00000008);
            }

            /**
             * <code>optional string date = 4;</code>
             */
            public String getDate() {
                // Same lazy decoding as getGuid, applied to field 4.
                Object ref = date_;
                if (!(ref instanceof String)) {
                    String s = ((ByteString) ref).toStringUtf8();
                    date_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>optional string date = 4;</code>
             */
            public Builder setDate(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                date_ = value;

                return this;
            }

            /**
             * <code>optional string date = 4;</code>
             */
            public Builder clearDate() {
                bitField0_ = (bitField0_ & ~0x00000008);
                date_ = getDefaultInstance().getDate();

                return this;
            }

            /**
             * <code>optional string date = 4;</code>
             */
            void setDate(ByteString value) {
                bitField0_ |= 0x00000008;
                date_ = value;

            }

            // 通话时长
            private long duration_;

            public boolean hasDuration() {
                return ((bitField0_ & 0x00000010) == 0x00000010);
            }

            /**
             * <code>optional int64 duration = 5;</code>
             */
            public long getDuration() {
                return duration_;
            }

            /**
             * <code>optional int64 duration = 5;</code>
             */
            public Builder setDuration(long value) {
                // Any long is accepted, including negative ones; setting 0 still marks the field
                // present, so hasDuration becomes true and the value is written even though it
                // equals the default.
                bitField0_ |= 0x00000010;
                duration_ = value;

                return this;
            }

            /**
             * <code>optional int64 duration = 5;</code>
             */
            public Builder clearDuration() {
                bitField0_ = (bitField0_ & ~0x00000010);
                duration_ = 0L;

                return this;
            }

            // 通话类型
            private CallType type_ = CallType.MISSED;

            public boolean hasType() {
                return ((bitField0_ & 0x00000020) == 0x00000020);
            }

            /**
             * <code>optional .com.miui.milk.model.Call.CallType type = 6;</code>
             */
            public CallType getType() {
                return type_;
            }

            /**
             * <code>optional .com.miui.milk.model.Call.CallType type = 6;</code>
             */
            public Builder setType(CallType value) {
                // Null is refused; clearType is the way back to MISSED with the field removed from
                // output.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000020;
                type_ = value;

                return this;
            }

            /**
             * <code>optional .com.miui.milk.model.Call.CallType type = 6;</code>
             */
            public Builder clearType() {
                bitField0_ = (bitField0_ & ~0x00000020);
                // Clearing restores MISSED, the same default initFields uses, not the first
                // declared constant INCOMING.
                type_ = CallType.MISSED;

                return this;
            }

            // 是否未读
            private int new_;

            public boolean hasNew() {
                return ((bitField0_ & 0x00000040) == 0x00000040);
            }

            /**
             * <code>optional int32 new = 7;</code>
             */
            public int getNew() {
                return new_;
            }

            /**
             * <code>optional int32 new = 7;</code>
             */
            public Builder setNew(int value) {
                // As with duration, setting 0 still marks field 7 present, so hasNew becomes true
                // and the value is serialized.
                bitField0_ |= 0x00000040;
                new_ = value;

                return this;
            }

            /**
             * <code>optional int32 new = 7;</code>
             */
            public Builder clearNew() {
                bitField0_ = (bitField0_ & ~0x00000040);
                new_ = 0;

                return this;
            }

            // 数据状态
            private ActionType actionType_ = ActionType.UNDEFINE;

            public boolean hasActionType() {
                return ((bitField0_ & 0x00000080) == 0x00000080);
            }

            /**
             * <code>optional .com.miui.milk.model.ActionType actionType = 20;</code>
             */
            public ActionType getActionType() {
                return actionType_;
            }

            /**
             * <code>optional .com.miui.milk.model.ActionType actionType = 20;</code>
             */
            public Builder setActionType(ActionType value) {
                // Null is refused; clearActionType returns the field to UNDEFINE and removes it
                // from output.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000080;
                actionType_ = value;

                return this;
            }

            /**
             * <code>optional .com.miui.milk.model.ActionType actionType = 20;</code>
             */
            public Builder clearActionType() {
                bitField0_ = (bitField0_ & ~0x00000080);
                actionType_ = ActionType.UNDEFINE;

                return this;
            }


        }

        static {
            // Creates the shared default instance without a builder and then fills its fields; its
            // bitField0_ stays 0, so every has method returns false and it serializes to zero
            // bytes.
            defaultInstance = new Call(true);
            defaultInstance.initFields();
        }
    }

    /**
     * Read-only view implemented by both Call and Call.Builder, so code can read fields from
     * either one without knowing which it holds.
     */
    public interface CallOrBuilder extends
            MessageLiteOrBuilder {

        // optional string guid = 1;

        /**
         * <code>optional string guid = 1;</code>
         */
        boolean hasGuid();

        /**
         * <code>optional string guid = 1;</code>
         */
        String getGuid();

        // optional string luid = 2;

        /**
         * <code>optional string luid = 2;</code>
         */
        boolean hasLuid();

        /**
         * <code>optional string luid = 2;</code>
         */
        String getLuid();

        // optional string number = 3;

        /**
         * <code>optional string number = 3;</code>
         */
        boolean hasNumber();

        /**
         * <code>optional string number = 3;</code>
         */
        String getNumber();

        // optional string date = 4;

        /**
         * <code>optional string date = 4;</code>
         */
        boolean hasDate();

        /**
         * <code>optional string date = 4;</code>
         */
        String getDate();

        // optional int64 duration = 5;

        /**
         * <code>optional int64 duration = 5;</code>
         */
        boolean hasDuration();

        /**
         * <code>optional int64 duration = 5;</code>
         */
        long getDuration();

        // optional .com.miui.milk.model.Call.CallType type = 6;

        /**
         * <code>optional .com.miui.milk.model.Call.CallType type = 6;</code>
         */
        boolean hasType();

        /**
         * <code>optional .com.miui.milk.model.Call.CallType type = 6;</code>
         */
        Call.CallType getType();

        // optional int32 new = 7;

        /**
         * <code>optional int32 new = 7;</code>
         */
        boolean hasNew();

        /**
         * <code>optional int32 new = 7;</code>
         */
        int getNew();

        // optional .com.miui.milk.model.ActionType actionType = 20;

        /**
         * <code>optional .com.miui.milk.model.ActionType actionType = 20;</code>
         */
        boolean hasActionType();

        /**
         * <code>optional .com.miui.milk.model.ActionType actionType = 20;</code>
         */
        ActionType getActionType();
    }

    /**
     * Protobuf type {@code com.miui.milk.model.Calllog}
     */
    public static final class Calllog extends
            GeneratedMessageLite
            implements CalllogOrBuilder {
        // Use Calllog.newBuilder() to construct.
        private Calllog(Builder builder) {
            // Used only by Builder.buildPartial, which then sets call_ on the new instance.
            super(builder);
        }

        /**
         * Field-less constructor used only for the default instance; initFields later gives it an
         * empty list.
         */
        private Calllog(boolean noInit) {
        }

        /**
         * Shared empty Calllog created in the static block; Builder.mergeFrom compares against it
         * by reference.
         */
        private static final Calllog defaultInstance;

        public static Calllog getDefaultInstance() {
            return defaultInstance;
        }

        public Calllog getDefaultInstanceForType() {
            return defaultInstance;
        }


        // repeated .com.miui.milk.model.Call call = 1;
        public static final int CALL_FIELD_NUMBER = 1;
        /**
         * Set once, by buildPartial or initFields, and not changed afterwards; it holds the shared
         * empty list or an unmodifiable list.
         */
        private List<Call> call_;

        /**
         * <code>repeated .com.miui.milk.model.Call call = 1;</code>
         */
        public List<Call> getCallList() {
            // Returns the stored list itself; it cannot be modified through this reference because
            // it is either empty or unmodifiable.
            return call_;
        }

        /**
         * <code>repeated .com.miui.milk.model.Call call = 1;</code>
         */
        public List<? extends CallOrBuilder>
        getCallOrBuilderList() {
            // The same list seen as CallOrBuilder elements, which works because Call implements
            // that interface.
            return call_;
        }

        /**
         * <code>repeated .com.miui.milk.model.Call call = 1;</code>
         */
        public int getCallCount() {
            return call_.size();
        }

        /**
         * <code>repeated .com.miui.milk.model.Call call = 1;</code>
         */
        public Call getCall(int index) {
            // Throws IndexOutOfBoundsException for any index outside 0 to getCallCount() - 1.
            return call_.get(index);
        }

        /**
         * <code>repeated .com.miui.milk.model.Call call = 1;</code>
         */
        public CallOrBuilder getCallOrBuilder(
                int index) {
            return call_.get(index);
        }

        /**
         * Gives the default instance an empty list, so getCallCount returns 0 and writeTo writes
         * nothing.
         */
        private void initFields() {
            call_ = Collections.emptyList();
        }

        /**
         * Same memoization as in Call; with no required fields only 1 is ever stored.
         */
        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Sizes are computed first; computeMessageSize asks each Call for its size, which that
            // Call caches for the length prefix writeMessage writes.
            getSerializedSize();
            // Each element is written as field 1 (tag 10), then its length, then its bytes, in
            // list order; a list of three calls yields three consecutive entries.
            for (int i = 0; i < call_.size(); i++) {
                output.writeMessage(1, call_.get(i));
            }
        }

        private int memoizedSerializedSize = -1;

        /**
         * Adds up one length-delimited entry per call; for example a Call holding only guid "ab"
         * has size 4, so its entry costs 1 tag byte + 1 length byte + 4 = 6 bytes.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            for (int i = 0; i < call_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(1, call_.get(i));
            }
            memoizedSerializedSize = size;
            return size;
        }

        protected Object writeReplace()
                throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Parse entry points follow the same pattern as Call's and end in buildParsed.
         */
        public static Calllog parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data).buildParsed();
        }

        public static Calllog parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data, extensionRegistry)
                    .buildParsed();
        }

        public static Calllog parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data).buildParsed();
        }

        public static Calllog parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data, extensionRegistry)
                    .buildParsed();
        }

        public static Calllog parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return newBuilder().mergeFrom(input).buildParsed();
        }

        public static Calllog parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }

        /**
         * Returns null when no message remains in the stream; otherwise reads one length-prefixed
         * Calllog.
         */
        public static Calllog parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input)) {
                return builder.buildParsed();
            } else {
                return null;
            }
        }

        public static Calllog parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
                return builder.buildParsed();
            } else {
                return null;
            }
        }

        public static Calllog parseFrom(
                CodedInputStream input)
                throws java.io.IOException {
            return newBuilder().mergeFrom(input).buildParsed();
        }

        public static Calllog parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Merges the prototype's list into a fresh builder, which shares it by reference until the
         * builder is first changed.
         */
        public static Builder newBuilder(Calllog prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Protobuf type {@code com.miui.milk.model.Calllog}
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        Calllog, Builder>
                implements CalllogOrBuilder {
            // Construct using com.miui.milk.model.CalllogProtos.Calllog.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Swaps in the shared empty list and clears bit 0x01, so the next add allocates a new
             * ArrayList instead of touching a list that a built message may still hold.
             */
            public Builder clear() {
                super.clear();
                call_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                return this;
            }

            /**
             * buildPartial freezes the current list and the new builder adopts it by reference;
             * each builder copies it before its next change, so the two stay independent.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Calllog getDefaultInstanceForType() {
                return Calllog.getDefaultInstance();
            }

            /**
             * Never throws here because Calllog's isInitialized always returns true.
             */
            public Calllog build() {
                Calllog result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            private Calllog buildParsed()
                    throws InvalidProtocolBufferException {
                Calllog result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(
                            result).asInvalidProtocolBufferException();
                }
                return result;
            }

            /**
             * Bit 0x01 means call_ is a list this builder owns; before handing it to the message
             * the builder wraps it unmodifiable and clears the bit, so any later change through
             * this builder copies it first and the built message's list stays as it was.
             */
            public Calllog buildPartial() {
                Calllog result = new Calllog(this);
                int from_bitField0_ = bitField0_;
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    call_ = Collections.unmodifiableList(call_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.call_ = call_;
                return result;
            }

            public Builder mergeFrom(Calllog other) {
                if (other == Calllog.getDefaultInstance()) return this;
                // An empty incoming list changes nothing.
                if (!other.call_.isEmpty()) {
                    // A builder with no calls adopts other's list by reference and clears bit
                    // 0x01, so its next change copies it first and other is left as it is;
                    // otherwise the calls are appended after the existing ones, for example 2
                    // existing plus 3 merged gives 5.
                    if (call_.isEmpty()) {
                        call_ = other.call_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        ensureCallIsMutable();
                        call_.addAll(other.call_);
                    }

                }
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * Each tag 10 (field 1, length-delimited) holds one nested Call; entries are appended
             * in the order read, so repeated tags add to the list instead of overwriting.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:

                            return this;
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {

                                return this;
                            }
                            break;
                        }
                        case 10: {
                            // A fresh sub-builder per entry keeps one call's fields from carrying
                            // over into the next; buildPartial skips the initialization check,
                            // which Call never fails anyway.
                            Call.Builder subBuilder = Call.newBuilder();
                            input.readMessage(subBuilder, extensionRegistry);
                            addCall(subBuilder.buildPartial());
                            break;
                        }
                    }
                }
            }

            /**
             * Unlike the message's presence bits, bit 0x01 here records that call_ is an ArrayList
             * this builder owns and may change in place.
             */
            private int bitField0_;

            // repeated .com.miui.milk.model.Call call = 1;
            private List<Call> call_ =
                    Collections.emptyList();

            /**
             * Copy-on-write guard run before every in-place change: if the builder does not own
             * call_ (the empty list, an unmodifiable wrapper, or a list adopted in mergeFrom) it
             * copies it into a new ArrayList and sets bit 0x01 to claim it.
             */
            private void ensureCallIsMutable() {
                if (!((bitField0_ & 0x00000001) == 0x00000001)) {
                    call_ = new ArrayList<Call>(call_);
                    bitField0_ |= 0x00000001;
                }
            }

            /**
             * <code>repeated .com.miui.milk.model.Call call = 1;</code>
             */
            public List<Call> getCallList() {
                // Wraps the list on each call so callers cannot change it through the result; the
                // view follows later in-place changes but not a later replacement of call_.
                return Collections.unmodifiableList(call_);
            }

            /**
             * <code>repeated .com.miui.milk.model.Call call = 1;</code>
             */
            public int getCallCount() {
                return call_.size();
            }

            /**
             * <code>repeated .com.miui.milk.model.Call call = 1;</code>
             */
            public Call getCall(int index) {
                return call_.get(index);
            }

            /**
             * <code>repeated .com.miui.milk.model.Call call = 1;</code>
             */
            public Builder setCall(
                    int index, Call value) {
                // Null is refused before the copy-on-write step, so a rejected call leaves the
                // list contents untouched; index must lie within 0 to getCallCount() - 1.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureCallIsMutable();
                call_.set(index, value);

                return this;
            }

            /**
             * <code>repeated .com.miui.milk.model.Call call = 1;</code>
             */
            public Builder setCall(
                    int index, Call.Builder builderForValue) {
                // build produces a fixed snapshot, so later changes to builderForValue do not
                // reach this list.
                ensureCallIsMutable();
                call_.set(index, builderForValue.build());

                return this;
            }

            /**
             * <code>repeated .com.miui.milk.model.Call call = 1;</code>
             */
            public Builder addCall(Call value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureCallIsMutable();
                // Appends at the end, copying the list first when this builder does not own it.
                call_.add(value);

                return this;
            }

            /**
             * <code>repeated .com.miui.milk.model.Call call = 1;</code>
             */
            public Builder addCall(
                    int index, Call value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureCallIsMutable();
                // Inserts at index and shifts later elements right; an index equal to
                // getCallCount() appends.
                call_.add(index, value);

                return this;
            }

            /**
             * <code>repeated .com.miui.milk.model.Call call = 1;</code>
             */
            public Builder addCall(
                    Call.Builder builderForValue) {
                ensureCallIsMutable();
                call_.add(builderForValue.build());

                return this;
            }

            /**
             * <code>repeated .com.miui.milk.model.Call call = 1;</code>
             */
            public Builder addCall(
                    int index, Call.Builder builderForValue) {
                ensureCallIsMutable();
                call_.add(index, builderForValue.build());

                return this;
            }

            /**
             * <code>repeated .com.miui.milk.model.Call call = 1;</code>
             */
            public Builder addAllCall(
                    Iterable<? extends Call> values) {
                ensureCallIsMutable();
                // Appends every element of values in iteration order through the base builder's
                // addAll helper.
                GeneratedMessageLite.Builder.addAll(values, call_);

                return this;
            }

            /**
             * <code>repeated .com.miui.milk.model.Call call = 1;</code>
             */
            public Builder clearCall() {
                // Replaces the reference instead of clearing in place, because the current list
                // may be shared with a built or merged message.
                call_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);

                return this;
            }

            /**
             * <code>repeated .com.miui.milk.model.Call call = 1;</code>
             */
            public Builder removeCall(int index) {
                // Copies first when needed, then removes the element at index and shifts later
                // ones left.
                ensureCallIsMutable();
                call_.remove(index);

                return this;
            }

            // @@protoc_insertion_point(builder_scope:com.miui.milk.model.Calllog)
        }

        static {
            // Creates the shared default instance without a builder and gives it an empty list, so
            // it serializes to zero bytes.
            defaultInstance = new Calllog(true);
            defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:com.miui.milk.model.Calllog)
    }

    /**
     * Read-only view of the call list implemented by both Calllog and Calllog.Builder.
     */
    public interface CalllogOrBuilder extends
            MessageLiteOrBuilder {

        // repeated .com.miui.milk.model.Call call = 1;

        /**
         * <code>repeated .com.miui.milk.model.Call call = 1;</code>
         */
        List<Call>
        getCallList();

        /**
         * <code>repeated .com.miui.milk.model.Call call = 1;</code>
         */
        Call getCall(int index);

        /**
         * <code>repeated .com.miui.milk.model.Call call = 1;</code>
         */
        int getCallCount();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
