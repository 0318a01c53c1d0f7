/*
 * Defines SyncRoot, an immutable protocol-buffer lite message that bundles ten optional nested
 * messages and one optional version string into a single record. Values come in through the
 * Builder's setters and merge methods, or through parseFrom, which runs the bytes through
 * Builder.mergeFrom(CodedInputStream, ...) and then buildParsed. buildPartial copies the builder's
 * field references and presence bits into a new SyncRoot. Both the message and its Builder track
 * presence in an int bitField0_, with one bit per field, and writeTo and getSerializedSize emit
 * only the fields whose bit is set. The message memoizes its size and its initialization result,
 * which is sound because a built SyncRoot keeps its field values fixed.
 */
package com.miui.milk.model;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

/**
 * Holder class for the SyncRoot message; it has no state of its own and is never instantiated.
 */
public final class SyncRootProtos {
    /**
     * Private so the holder cannot be constructed; all useful members are on the nested SyncRoot
     * and its Builder.
     */
    private SyncRootProtos() {
    }

    /**
     * Immutable message with eleven optional fields. Each field has a presence bit in bitField0_
     * and a getter that returns the stored value whether or not the bit is set. Unset message
     * fields read as the nested type's default instance, and an unset version reads as an empty
     * string. Field numbers are 1 to 9 for the first nine messages, 14 for metadata and 15 for
     * version.
     */
    public static final class SyncRoot extends
            GeneratedMessageLite {
        /**
         * Used only by Builder.buildPartial, which assigns every field and bitField0_ right after
         * this call, so the fields start out unset here.
         */
        private SyncRoot(Builder builder) {
            super(builder);
        }

        /**
         * Leaves every field null; it is used only by the static initializer, which calls
         * initFields straight after so the default instance never exposes nulls.
         */
        private SyncRoot(boolean noInit) {
        }

        /**
         * Shared empty message with no presence bits set. Builder.mergeFrom(SyncRoot) uses its
         * identity to skip work, and getDefaultInstanceForType returns it.
         */
        private static final SyncRoot defaultInstance;

        public static SyncRoot getDefaultInstance() {
            return defaultInstance;
        }

        /**
         * Fixed serial version for Java serialization, which goes through writeReplace.
         */
        private static final long serialVersionUID = 0L;

        /**
         * Presence bits: 0x1 addressBook, 0x2 calllog, 0x4 conflictContacts, 0x8 mmsSms, 0x10
         * wifi, 0x20 note, 0x40 setting, 0x80 antispam, 0x100 mmsCollection, 0x200 metadata, 0x400
         * version. A set bit means the field was explicitly given a value, even if that value
         * equals the default.
         */
        private int bitField0_;
        /**
         * True only when bit 0x1 is set; getAddressBook still returns a non-null default when this
         * is false.
         */
        public boolean hasAddressBook() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        private ContactProtos2.AddressBook addressBook_;

        /**
         * Returns the stored message or, when unset, the AddressBook default instance that
         * initFields or buildPartial put there.
         */
        public ContactProtos2.AddressBook getAddressBook() {
            return addressBook_;
        }

        public boolean hasCalllog() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        private CalllogProtos2.Calllog calllog_;

        public CalllogProtos2.Calllog getCalllog() {
            return calllog_;
        }

        public boolean hasConflictContacts() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        private ContactProtos2.ConflictContacts conflictContacts_;

        public ContactProtos2.ConflictContacts getConflictContacts() {
            return conflictContacts_;
        }

        public boolean hasMmsSms() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }

        private SmsProtos.MmsSms mmsSms_;

        public SmsProtos.MmsSms getMmsSms() {
            return mmsSms_;
        }

        public boolean hasWifi() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }

        private WifiProtos.Wifi wifi_;

        public WifiProtos.Wifi getWifi() {
            return wifi_;
        }

        public boolean hasNote() {
            return ((bitField0_ & 0x00000020) == 0x00000020);
        }

        private NoteProtos.Notes note_;

        public NoteProtos.Notes getNote() {
            return note_;
        }

        public boolean hasSetting() {
            return ((bitField0_ & 0x00000040) == 0x00000040);
        }

        private SettingProtos.Settings setting_;

        public SettingProtos.Settings getSetting() {
            return setting_;
        }

        public boolean hasAntispam() {
            return ((bitField0_ & 0x00000080) == 0x00000080);
        }

        private AntiSpamProtos.AntiSpam antispam_;

        public AntiSpamProtos.AntiSpam getAntispam() {
            return antispam_;
        }

        public boolean hasMmsCollection() {
            return ((bitField0_ & 0x00000100) == 0x00000100);
        }

        private MmsProtos.MmsCollection mmsCollection_;

        public MmsProtos.MmsCollection getMmsCollection() {
            return mmsCollection_;
        }

        public boolean hasMetadata() {
            return ((bitField0_ & 0x00000200) == 0x00000200);
        }

        private MetadataProtos.Metadata metadata_;

        public MetadataProtos.Metadata getMetadata() {
            return metadata_;
        }

        public boolean hasVersion() {
            return ((bitField0_ & 0x00000400) == 0x00000400);
        }

        /**
         * Holds either a String or a ByteString. Parsing stores raw ByteString bytes, setVersion
         * and initFields store a String, and the two accessors below swap the cached form on
         * demand.
         */
        private Object version_;

        /**
         * Decodes the bytes as UTF-8 on first use. The decoded String replaces the bytes only when
         * they are valid UTF-8. Invalid input is decoded again on every call, so the original
         * bytes survive for getVersionBytes and writeTo instead of being replaced by a lossy
         * decoding.
         */
        public String getVersion() {
            Object ref = version_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                // If this check were dropped, a version with bad bytes would be re-serialized from
                // its decoded, altered String rather than its original bytes.
                if (Internal.isValidUtf8(bs)) {
                    version_ = s;
                }
                return s;
            }
        }

        /**
         * Encodes a String value as UTF-8 once and caches the ByteString, so getSerializedSize and
         * writeTo, which both call this, encode only once between them.
         */
        private ByteString getVersionBytes() {
            Object ref = version_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                version_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Points every message field at its type's default instance and version at an empty
         * string. It is called only for the shared default instance; built messages get their
         * fields from buildPartial.
         */
        private void initFields() {
            addressBook_ = ContactProtos2.AddressBook.getDefaultInstance();
            calllog_ = CalllogProtos2.Calllog.getDefaultInstance();
            conflictContacts_ = ContactProtos2.ConflictContacts.getDefaultInstance();
            mmsSms_ = SmsProtos.MmsSms.getDefaultInstance();
            wifi_ = WifiProtos.Wifi.getDefaultInstance();
            note_ = NoteProtos.Notes.getDefaultInstance();
            setting_ = SettingProtos.Settings.getDefaultInstance();
            antispam_ = AntiSpamProtos.AntiSpam.getDefaultInstance();
            mmsCollection_ = MmsProtos.MmsCollection.getDefaultInstance();
            metadata_ = MetadataProtos.Metadata.getDefaultInstance();
            version_ = "";
        }

        /**
         * Cache for isInitialized: -1 means not yet computed, 1 means initialized, 0 means not.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * SyncRoot declares no required fields of its own and checks none of its sub-messages
         * here, so the first call stores 1 and every call returns true.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes the set fields in ascending field-number order: 1 to 9, then 14 and 15. Each
         * nested message is written as a length-delimited field, and version is written as raw
         * bytes.
         */
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Computes and caches the total size before writing, so the nested messages' sizes are
            // already memoized when their length prefixes are written.
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeMessage(1, addressBook_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeMessage(2, calllog_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeMessage(3, conflictContacts_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeMessage(4, mmsSms_);
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                output.writeMessage(5, wifi_);
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                output.writeMessage(6, note_);
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                output.writeMessage(7, setting_);
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                output.writeMessage(8, antispam_);
            }
            if (((bitField0_ & 0x00000100) == 0x00000100)) {
                output.writeMessage(9, mmsCollection_);
            }
            if (((bitField0_ & 0x00000200) == 0x00000200)) {
                // Metadata uses field number 14, not 10, so its wire tag is 14 << 3 | 2 = 114, the
                // value matched in the parser.
                output.writeMessage(14, metadata_);
            }
            if (((bitField0_ & 0x00000400) == 0x00000400)) {
                // Writes the cached ByteString form, so a version that was parsed from invalid
                // UTF-8 goes out with exactly the bytes that came in.
                output.writeBytes(15, getVersionBytes());
            }
        }

        /**
         * -1 means not yet computed. Any real size is 0 or more; an empty message with no bits set
         * caches 0.
         */
        private int memoizedSerializedSize = -1;

        /**
         * Sums the tag, length prefix and payload size of each present field. For example, a
         * message with only version set to "1.0" gives a 1-byte tag, a 1-byte length and 3 bytes
         * of data, so 5. The sum is cached on the first call.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeMessageSize(1, addressBook_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeMessageSize(2, calllog_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                        .computeMessageSize(3, conflictContacts_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream
                        .computeMessageSize(4, mmsSms_);
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                size += CodedOutputStream
                        .computeMessageSize(5, wifi_);
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                size += CodedOutputStream
                        .computeMessageSize(6, note_);
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                size += CodedOutputStream
                        .computeMessageSize(7, setting_);
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                size += CodedOutputStream
                        .computeMessageSize(8, antispam_);
            }
            if (((bitField0_ & 0x00000100) == 0x00000100)) {
                size += CodedOutputStream
                        .computeMessageSize(9, mmsCollection_);
            }
            if (((bitField0_ & 0x00000200) == 0x00000200)) {
                size += CodedOutputStream
                        .computeMessageSize(14, metadata_);
            }
            if (((bitField0_ & 0x00000400) == 0x00000400)) {
                // Calls getVersionBytes, which may convert and cache version_ as a ByteString as a
                // side effect.
                size += CodedOutputStream
                        .computeBytesSize(15, getVersionBytes());
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Java serialization hook; it defers to GeneratedMessageLite, which supplies the object
         * that is actually written to the stream.
         */
        @Override
        protected Object writeReplace()
                throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Parses a complete byte array into a new message. Malformed input surfaces as
         * InvalidProtocolBufferException from the merge step. Fields the parser does not know are
         * handed to parseUnknownField.
         */
        public static SyncRoot parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return newBuilder().mergeFrom(data).buildParsed();
        }

        /**
         * Same as the byte-array overload but reads the stream until the parser stops, so the
         * caller must make sure the stream holds only this message.
         */
        public static SyncRoot parseFrom(InputStream input)
                throws IOException {
            return newBuilder().mergeFrom(input).buildParsed();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }
        public SyncRoot getDefaultInstanceForType() { return defaultInstance; }
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Starts a builder already holding every present field of prototype; the message fields
         * are merged into the builder's defaults and the version is copied.
         */
        public static Builder newBuilder(SyncRoot prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        /**
         * Returns an editable copy. Changes to the returned builder never affect this immutable
         * message.
         */
        public Builder toBuilder() { return newBuilder(this); }

        /**
         * Mutable builder holding its own copy of the fields and presence bits. Setters and merges
         * return this for chaining. build or buildPartial then snapshots the current state into a
         * new SyncRoot, and the builder can keep being used afterwards.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        SyncRoot, Builder> {
            private Builder() {
                maybeForceBuilderInitialization();
            }

            /**
             * Intentionally empty; no nested field builders are pre-created, and message fields
             * are held as built messages.
             */
            private void maybeForceBuilderInitialization() {
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Resets every field to its default and clears all presence bits, so the builder
             * behaves like a fresh one. super.clear() runs first to reset any base-class state.
             */
            public Builder clear() {
                super.clear();
                addressBook_ = ContactProtos2.AddressBook.getDefaultInstance();
                calllog_ = CalllogProtos2.Calllog.getDefaultInstance();
                conflictContacts_ = ContactProtos2.ConflictContacts.getDefaultInstance();
                mmsSms_ = SmsProtos.MmsSms.getDefaultInstance();
                wifi_ = WifiProtos.Wifi.getDefaultInstance();
                note_ = NoteProtos.Notes.getDefaultInstance();
                setting_ = SettingProtos.Settings.getDefaultInstance();
                antispam_ = AntiSpamProtos.AntiSpam.getDefaultInstance();
                mmsCollection_ = MmsProtos.MmsCollection.getDefaultInstance();
                metadata_ = MetadataProtos.Metadata.getDefaultInstance();
                version_ = "";
                bitField0_ = 0;
                return this;
            }

            public SyncRoot getDefaultInstanceForType() {
                return SyncRoot.getDefaultInstance();
            }

            /**
             * There are no required fields, so a builder in any state can be built.
             */
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Snapshots the current state with buildPartial and merges it into a new builder. Only
             * fields whose presence bit is set carry over, and the copy's bit pattern matches the
             * original's.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            /**
             * Same as buildPartial, plus the initialization check. That check always passes here,
             * so build never throws on this message.
             */
            public SyncRoot build() {
                SyncRoot result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Used by parseFrom. It turns an uninitialized result into
             * InvalidProtocolBufferException, the checked type the byte-array parseFrom declares,
             * rather than an unchecked exception.
             */
            private SyncRoot buildParsed()
                    throws InvalidProtocolBufferException {
                SyncRoot result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(
                            result).asInvalidProtocolBufferException();
                }
                return result;
            }

            /**
             * Creates the message and copies each field reference unconditionally, so unset fields
             * carry the builder's default instances rather than null. Each presence bit is copied
             * only if set. The builder keeps the same references afterwards, but the setters
             * replace them rather than mutating, so a built message is not affected by later
             * builder calls.
             */
            public SyncRoot buildPartial() {
                SyncRoot result = new SyncRoot(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.addressBook_ = addressBook_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.calllog_ = calllog_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.conflictContacts_ = conflictContacts_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.mmsSms_ = mmsSms_;
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000010;
                }
                result.wifi_ = wifi_;
                if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
                    to_bitField0_ |= 0x00000020;
                }
                result.note_ = note_;
                if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
                    to_bitField0_ |= 0x00000040;
                }
                result.setting_ = setting_;
                if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
                    to_bitField0_ |= 0x00000080;
                }
                result.antispam_ = antispam_;
                if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
                    to_bitField0_ |= 0x00000100;
                }
                result.mmsCollection_ = mmsCollection_;
                if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
                    to_bitField0_ |= 0x00000200;
                }
                result.metadata_ = metadata_;
                if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
                    to_bitField0_ |= 0x00000400;
                }
                result.version_ = version_;
                // The bits are assembled in a local and assigned once at the end.
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * Merges present fields of other into this builder: nested messages are merged field
             * by field through the mergeX methods, and version is overwritten. Unset fields in
             * other leave this builder unchanged.
             */
            public Builder mergeFrom(SyncRoot other) {
                // Identity shortcut; the shared default instance has no bits set, so merging it
                // would do nothing anyway.
                if (other == SyncRoot.getDefaultInstance()) return this;
                if (other.hasAddressBook()) {
                    mergeAddressBook(other.getAddressBook());
                }
                if (other.hasCalllog()) {
                    mergeCalllog(other.getCalllog());
                }
                if (other.hasConflictContacts()) {
                    mergeConflictContacts(other.getConflictContacts());
                }
                if (other.hasMmsSms()) {
                    mergeMmsSms(other.getMmsSms());
                }
                if (other.hasWifi()) {
                    mergeWifi(other.getWifi());
                }
                if (other.hasNote()) {
                    mergeNote(other.getNote());
                }
                if (other.hasSetting()) {
                    mergeSetting(other.getSetting());
                }
                if (other.hasAntispam()) {
                    mergeAntispam(other.getAntispam());
                }
                if (other.hasMmsCollection()) {
                    mergeMmsCollection(other.getMmsCollection());
                }
                if (other.hasMetadata()) {
                    mergeMetadata(other.getMetadata());
                }
                if (other.hasVersion()) {
                    setVersion(other.getVersion());
                }
                return this;
            }

            /**
             * Reads tags until end of input. Each tag is field number << 3 | wire type 2
             * (length-delimited), so field 1 is 10, field 9 is 74, field 14 is 114 and field 15 is
             * 122. If a message field appears more than once, each occurrence is merged into what
             * was already read, per protocol-buffer merge rules.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        // readTag returns 0 at the end of the input, which ends the parse
                        // normally.
                        case 0:
                            return this;
                        // Unrecognized tags, including fields 10 to 13 and any other wire types,
                        // are passed to parseUnknownField. When that returns false the parse stops
                        // and returns this builder.
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            // Starts a fresh sub-builder and seeds it with any address book
                            // already present, so readMessage merges the new bytes on top instead
                            // of replacing them.
                            ContactProtos2.AddressBook.Builder subBuilder = ContactProtos2.AddressBook.newBuilder();
                            if (hasAddressBook()) {
                                subBuilder.mergeFrom(getAddressBook());
                            }
                            input.readMessage(subBuilder, extensionRegistry);
                            // buildPartial skips the sub-message's initialization check.
                            // setAddressBook then stores the result and sets bit 0x1.
                            setAddressBook(subBuilder.buildPartial());
                            break;
                        }
                        case 18: {
                            CalllogProtos2.Calllog.Builder subBuilder = CalllogProtos2.Calllog.newBuilder();
                            if (hasCalllog()) {
                                subBuilder.mergeFrom(getCalllog());
                            }
                            input.readMessage(subBuilder, extensionRegistry);
                            setCalllog(subBuilder.buildPartial());
                            break;
                        }
                        case 26: {
                            ContactProtos2.ConflictContacts.Builder subBuilder = ContactProtos2.ConflictContacts.newBuilder();
                            if (hasConflictContacts()) {
                                subBuilder.mergeFrom(getConflictContacts());
                            }
                            input.readMessage(subBuilder, extensionRegistry);
                            setConflictContacts(subBuilder.buildPartial());
                            break;
                        }
                        case 34: {
                            SmsProtos.MmsSms.Builder subBuilder = SmsProtos.MmsSms.newBuilder();
                            if (hasMmsSms()) {
                                subBuilder.mergeFrom(getMmsSms());
                            }
                            input.readMessage(subBuilder, extensionRegistry);
                            setMmsSms(subBuilder.buildPartial());
                            break;
                        }
                        case 42: {
                            WifiProtos.Wifi.Builder subBuilder = WifiProtos.Wifi.newBuilder();
                            if (hasWifi()) {
                                subBuilder.mergeFrom(getWifi());
                            }
                            input.readMessage(subBuilder, extensionRegistry);
                            setWifi(subBuilder.buildPartial());
                            break;
                        }
                        case 50: {
                            NoteProtos.Notes.Builder subBuilder = NoteProtos.Notes.newBuilder();
                            if (hasNote()) {
                                subBuilder.mergeFrom(getNote());
                            }
                            input.readMessage(subBuilder, extensionRegistry);
                            setNote(subBuilder.buildPartial());
                            break;
                        }
                        case 58: {
                            SettingProtos.Settings.Builder subBuilder = SettingProtos.Settings.newBuilder();
                            if (hasSetting()) {
                                subBuilder.mergeFrom(getSetting());
                            }
                            input.readMessage(subBuilder, extensionRegistry);
                            setSetting(subBuilder.buildPartial());
                            break;
                        }
                        case 66: {
                            AntiSpamProtos.AntiSpam.Builder subBuilder = AntiSpamProtos.AntiSpam.newBuilder();
                            if (hasAntispam()) {
                                subBuilder.mergeFrom(getAntispam());
                            }
                            input.readMessage(subBuilder, extensionRegistry);
                            setAntispam(subBuilder.buildPartial());
                            break;
                        }
                        case 74: {
                            MmsProtos.MmsCollection.Builder subBuilder = MmsProtos.MmsCollection.newBuilder();
                            if (hasMmsCollection()) {
                                subBuilder.mergeFrom(getMmsCollection());
                            }
                            input.readMessage(subBuilder, extensionRegistry);
                            setMmsCollection(subBuilder.buildPartial());
                            break;
                        }
                        case 114: {
                            // Metadata arrives under field 14, tag 114; it follows the same
                            // read-merge-store pattern as the fields above and sets bit 0x200.
                            MetadataProtos.Metadata.Builder subBuilder = MetadataProtos.Metadata.newBuilder();
                            if (hasMetadata()) {
                                subBuilder.mergeFrom(getMetadata());
                            }
                            input.readMessage(subBuilder, extensionRegistry);
                            setMetadata(subBuilder.buildPartial());
                            break;
                        }
                        // Stores the version as raw bytes without UTF-8 validation. getVersion
                        // decodes them later, and writeTo re-emits them unchanged.
                        case 122: {
                            bitField0_ |= 0x00000400;
                            version_ = input.readBytes();
                            break;
                        }
                    }
                }
            }

            /**
             * Same bit layout as SyncRoot.bitField0_; buildPartial copies it across bit by bit.
             */
            private int bitField0_;
            public boolean hasAddressBook() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            /**
             * Starts as the default instance so buildPartial never copies null for an unset field.
             */
            private ContactProtos2.AddressBook addressBook_ = ContactProtos2.AddressBook.getDefaultInstance();

            public ContactProtos2.AddressBook getAddressBook() {
                return addressBook_;
            }

            /**
             * Rejects null with NullPointerException, then replaces any previous value outright
             * and marks the field present. It does no merging.
             */
            public Builder setAddressBook(ContactProtos2.AddressBook value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                addressBook_ = value;

                bitField0_ |= 0x00000001;
                return this;
            }

            /**
             * Stores the result of builderForValue.build() and sets bit 0x1; any error that
             * build() raises propagates before the field or bit changes.
             */
            public Builder setAddressBook(
                    ContactProtos2.AddressBook.Builder builderForValue) {
                addressBook_ = builderForValue.build();

                bitField0_ |= 0x00000001;
                return this;
            }

            /**
             * Merges only when a non-default value is already present. Otherwise value is stored
             * as is, without being copied. For example, on a fresh builder the bit is clear, so
             * the else branch runs and the field becomes value itself. Either way the presence bit
             * is set afterwards.
             */
            public Builder mergeAddressBook(ContactProtos2.AddressBook value) {
                if (((bitField0_ & 0x00000001) == 0x00000001) &&
                        addressBook_ != ContactProtos2.AddressBook.getDefaultInstance()) {
                    addressBook_ =
                            ContactProtos2.AddressBook.newBuilder(addressBook_).mergeFrom(value).buildPartial();
                } else {
                    addressBook_ = value;
                }

                bitField0_ |= 0x00000001;
                return this;
            }

            public boolean hasCalllog() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }

            private CalllogProtos2.Calllog calllog_ = CalllogProtos2.Calllog.getDefaultInstance();

            public CalllogProtos2.Calllog getCalllog() {
                return calllog_;
            }

            /**
             * Null-checked replacement that sets bit 0x2, following the same pattern as
             * setAddressBook.
             */
            public Builder setCalllog(CalllogProtos2.Calllog value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                calllog_ = value;

                bitField0_ |= 0x00000002;
                return this;
            }

            public Builder setCalllog(
                    CalllogProtos2.Calllog.Builder builderForValue) {
                calllog_ = builderForValue.build();

                bitField0_ |= 0x00000002;
                return this;
            }

            /**
             * Same merge-or-replace rule as mergeAddressBook, on bit 0x2.
             */
            public Builder mergeCalllog(CalllogProtos2.Calllog value) {
                if (((bitField0_ & 0x00000002) == 0x00000002) &&
                        calllog_ != CalllogProtos2.Calllog.getDefaultInstance()) {
                    calllog_ =
                            CalllogProtos2.Calllog.newBuilder(calllog_).mergeFrom(value).buildPartial();
                } else {
                    calllog_ = value;
                }

                bitField0_ |= 0x00000002;
                return this;
            }

            public boolean hasConflictContacts() {
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }

            private ContactProtos2.ConflictContacts conflictContacts_ = ContactProtos2.ConflictContacts.getDefaultInstance();

            public ContactProtos2.ConflictContacts getConflictContacts() {
                return conflictContacts_;
            }

            /**
             * Replaces conflictContacts and sets bit 0x4; a null argument throws before anything
             * changes.
             */
            public Builder setConflictContacts(ContactProtos2.ConflictContacts value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                conflictContacts_ = value;

                bitField0_ |= 0x00000004;
                return this;
            }

            /**
             * Merges into an existing non-default conflictContacts value, otherwise stores value;
             * bit 0x4 is set in both cases.
             */
            public Builder mergeConflictContacts(ContactProtos2.ConflictContacts value) {
                if (((bitField0_ & 0x00000004) == 0x00000004) &&
                        conflictContacts_ != ContactProtos2.ConflictContacts.getDefaultInstance()) {
                    conflictContacts_ =
                            ContactProtos2.ConflictContacts.newBuilder(conflictContacts_).mergeFrom(value).buildPartial();
                } else {
                    conflictContacts_ = value;
                }

                bitField0_ |= 0x00000004;
                return this;
            }

            public boolean hasMmsSms() {
                return ((bitField0_ & 0x00000008) == 0x00000008);
            }

            private SmsProtos.MmsSms mmsSms_ = SmsProtos.MmsSms.getDefaultInstance();

            public SmsProtos.MmsSms getMmsSms() {
                return mmsSms_;
            }

            /**
             * Replaces mmsSms and sets bit 0x8; a null argument throws before the builder is
             * touched.
             */
            public Builder setMmsSms(SmsProtos.MmsSms value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                mmsSms_ = value;

                bitField0_ |= 0x00000008;
                return this;
            }

            /**
             * Stores builderForValue.build() and sets bit 0x8.
             */
            public Builder setMmsSms(
                    SmsProtos.MmsSms.Builder builderForValue) {
                mmsSms_ = builderForValue.build();

                bitField0_ |= 0x00000008;
                return this;
            }

            /**
             * Merge-or-replace on bit 0x8, following the mergeAddressBook rule.
             */
            public Builder mergeMmsSms(SmsProtos.MmsSms value) {
                if (((bitField0_ & 0x00000008) == 0x00000008) &&
                        mmsSms_ != SmsProtos.MmsSms.getDefaultInstance()) {
                    mmsSms_ =
                            SmsProtos.MmsSms.newBuilder(mmsSms_).mergeFrom(value).buildPartial();
                } else {
                    mmsSms_ = value;
                }

                bitField0_ |= 0x00000008;
                return this;
            }

            public boolean hasWifi() {
                return ((bitField0_ & 0x00000010) == 0x00000010);
            }

            private WifiProtos.Wifi wifi_ = WifiProtos.Wifi.getDefaultInstance();

            public WifiProtos.Wifi getWifi() {
                return wifi_;
            }

            /**
             * Replaces wifi and sets bit 0x10 after rejecting null.
             */
            public Builder setWifi(WifiProtos.Wifi value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                wifi_ = value;

                bitField0_ |= 0x00000010;
                return this;
            }

            /**
             * Merge-or-replace on bit 0x10. A Wi-Fi message read twice from the stream ends up
             * merged through this rule via setWifi of the pre-merged sub-builder.
             */
            public Builder mergeWifi(WifiProtos.Wifi value) {
                if (((bitField0_ & 0x00000010) == 0x00000010) &&
                        wifi_ != WifiProtos.Wifi.getDefaultInstance()) {
                    wifi_ =
                            WifiProtos.Wifi.newBuilder(wifi_).mergeFrom(value).buildPartial();
                } else {
                    wifi_ = value;
                }

                bitField0_ |= 0x00000010;
                return this;
            }

            public boolean hasNote() {
                return ((bitField0_ & 0x00000020) == 0x00000020);
            }

            private NoteProtos.Notes note_ = NoteProtos.Notes.getDefaultInstance();

            public NoteProtos.Notes getNote() {
                return note_;
            }

            /**
             * Replaces note and sets bit 0x20 after rejecting null.
             */
            public Builder setNote(NoteProtos.Notes value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                note_ = value;

                bitField0_ |= 0x00000020;
                return this;
            }

            /**
             * Stores builderForValue.build() and sets bit 0x20.
             */
            public Builder setNote(
                    NoteProtos.Notes.Builder builderForValue) {
                note_ = builderForValue.build();

                bitField0_ |= 0x00000020;
                return this;
            }

            /**
             * Merge-or-replace on bit 0x20, following the mergeAddressBook rule.
             */
            public Builder mergeNote(NoteProtos.Notes value) {
                if (((bitField0_ & 0x00000020) == 0x00000020) &&
                        note_ != NoteProtos.Notes.getDefaultInstance()) {
                    note_ =
                            NoteProtos.Notes.newBuilder(note_).mergeFrom(value).buildPartial();
                } else {
                    note_ = value;
                }

                bitField0_ |= 0x00000020;
                return this;
            }

            public boolean hasSetting() {
                return ((bitField0_ & 0x00000040) == 0x00000040);
            }

            private SettingProtos.Settings setting_ = SettingProtos.Settings.getDefaultInstance();

            public SettingProtos.Settings getSetting() {
                return setting_;
            }

            /**
             * Replaces setting and sets bit 0x40 after rejecting null.
             */
            public Builder setSetting(SettingProtos.Settings value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                setting_ = value;

                bitField0_ |= 0x00000040;
                return this;
            }

            /**
             * Merge-or-replace on bit 0x40, following the mergeAddressBook rule.
             */
            public Builder mergeSetting(SettingProtos.Settings value) {
                if (((bitField0_ & 0x00000040) == 0x00000040) &&
                        setting_ != SettingProtos.Settings.getDefaultInstance()) {
                    setting_ =
                            SettingProtos.Settings.newBuilder(setting_).mergeFrom(value).buildPartial();
                } else {
                    setting_ = value;
                }

                bitField0_ |= 0x00000040;
                return this;
            }

            public boolean hasAntispam() {
                return ((bitField0_ & 0x00000080) == 0x00000080);
            }

            private AntiSpamProtos.AntiSpam antispam_ = AntiSpamProtos.AntiSpam.getDefaultInstance();

            public AntiSpamProtos.AntiSpam getAntispam() {
                return antispam_;
            }

            /**
             * Replaces antispam and sets bit 0x80 after rejecting null.
             */
            public Builder setAntispam(AntiSpamProtos.AntiSpam value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                antispam_ = value;

                bitField0_ |= 0x00000080;
                return this;
            }

            /**
             * Merge-or-replace on bit 0x80, following the mergeAddressBook rule.
             */
            public Builder mergeAntispam(AntiSpamProtos.AntiSpam value) {
                if (((bitField0_ & 0x00000080) == 0x00000080) &&
                        antispam_ != AntiSpamProtos.AntiSpam.getDefaultInstance()) {
                    antispam_ =
                            AntiSpamProtos.AntiSpam.newBuilder(antispam_).mergeFrom(value).buildPartial();
                } else {
                    antispam_ = value;
                }

                bitField0_ |= 0x00000080;
                return this;
            }

            public boolean hasMmsCollection() {
                return ((bitField0_ & 0x00000100) == 0x00000100);
            }

            private MmsProtos.MmsCollection mmsCollection_ = MmsProtos.MmsCollection.getDefaultInstance();

            public MmsProtos.MmsCollection getMmsCollection() {
                return mmsCollection_;
            }

            /**
             * Replaces mmsCollection and sets bit 0x100 after rejecting null.
             */
            public Builder setMmsCollection(MmsProtos.MmsCollection value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                mmsCollection_ = value;

                bitField0_ |= 0x00000100;
                return this;
            }

            /**
             * Merge-or-replace on bit 0x100, following the mergeAddressBook rule.
             */
            public Builder mergeMmsCollection(MmsProtos.MmsCollection value) {
                if (((bitField0_ & 0x00000100) == 0x00000100) &&
                        mmsCollection_ != MmsProtos.MmsCollection.getDefaultInstance()) {
                    mmsCollection_ =
                            MmsProtos.MmsCollection.newBuilder(mmsCollection_).mergeFrom(value).buildPartial();
                } else {
                    mmsCollection_ = value;
                }

                bitField0_ |= 0x00000100;
                return this;
            }

            public boolean hasMetadata() {
                return ((bitField0_ & 0x00000200) == 0x00000200);
            }

            private MetadataProtos.Metadata metadata_ = MetadataProtos.Metadata.getDefaultInstance();

            public MetadataProtos.Metadata getMetadata() {
                return metadata_;
            }

            /**
             * Replaces metadata and sets bit 0x200 after rejecting null; on the wire this field is
             * number 14.
             */
            public Builder setMetadata(MetadataProtos.Metadata value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                metadata_ = value;

                bitField0_ |= 0x00000200;
                return this;
            }

            /**
             * Merge-or-replace on bit 0x200, following the mergeAddressBook rule.
             */
            public Builder mergeMetadata(MetadataProtos.Metadata value) {
                if (((bitField0_ & 0x00000200) == 0x00000200) &&
                        metadata_ != MetadataProtos.Metadata.getDefaultInstance()) {
                    metadata_ =
                            MetadataProtos.Metadata.newBuilder(metadata_).mergeFrom(value).buildPartial();
                } else {
                    metadata_ = value;
                }

                bitField0_ |= 0x00000200;
                return this;
            }

            /**
             * Holds a String when set through setVersion or clear, or a ByteString when read by
             * the parser; buildPartial passes whichever form it holds to the message.
             */
            private Object version_ = "";

            /**
             * Null is rejected before any state changes. Setting an empty string still sets bit
             * 0x400, so the field is written as a zero-length value.
             */
            public Builder setVersion(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000400;
                version_ = value;

                return this;
            }

        }

        static {
            // Builds the shared empty instance with the no-init constructor and then fills its
            // fields with defaults. Its bitField0_ stays 0, so every has method on it returns
            // false.
            defaultInstance = new SyncRoot(true);
            defaultInstance.initFields();
        }

    }

}
