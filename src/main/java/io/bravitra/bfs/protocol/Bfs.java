package io.bravitra.bfs.protocol;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Bfs {
    private static com.google.protobuf.Descriptors.Descriptor internal_static_io_bravitra_bfs_protocol_ok_rep_t_descriptor;
    private static com.google.protobuf.Descriptors.FileDescriptor descriptor;
    private static com.google.protobuf.Descriptors.Descriptor internal_static_io_bravitra_bfs_protocol_new_chunk_req_t_descriptor;
    private static com.google.protobuf.Descriptors.Descriptor internal_static_io_bravitra_bfs_protocol_new_file_req_t_descriptor;
    private static com.google.protobuf.Descriptors.Descriptor internal_static_io_bravitra_bfs_protocol_new_file_rep_t_descriptor;
    private static com.google.protobuf.Descriptors.Descriptor internal_static_io_bravitra_bfs_protocol_authorize_req_t_descriptor;
    private static com.google.protobuf.Descriptors.Descriptor internal_static_io_bravitra_bfs_protocol_error_rep_t_descriptor;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_io_bravitra_bfs_protocol_new_chunk_req_t_fieldAccessorTable;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_io_bravitra_bfs_protocol_new_file_req_t_fieldAccessorTable;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_io_bravitra_bfs_protocol_new_file_rep_t_fieldAccessorTable;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_io_bravitra_bfs_protocol_authorize_req_t_fieldAccessorTable;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_io_bravitra_bfs_protocol_error_rep_t_fieldAccessorTable;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable internal_static_io_bravitra_bfs_protocol_ok_rep_t_fieldAccessorTable;

    private Bfs() {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    static {
        String[] descriptorData = new String[]{"\n\tbfs.proto\u0012\u001bio.bitbrothers.bfs.protocol\"\n\n\bok_rep_t\".\n\u000berror_rep_t\u0012\u000f\n\u0007errcode\u0018\u0001 \u0002(\u0005\u0012\u000e\n\u0006errmsg\u0018\u0002 \u0001(\t\" \n\u000fauthorize_req_t\u0012\r\n\u0005token\u0018\u0001 \u0001(\t\"\u0093\u0001\n\u000enew_file_req_t\u0012\u000e\n\u0006org_id\u0018\u0001 \u0002(\u0004\u0012E\n\u000echeck_sum_type\u0018\u0002 \u0002(\u000e2-.io.bitbrothers.bfs.protocol.check_sum_type_t\u0012\u0017\n\u000fcheck_sum_value\u0018\u0003 \u0002(\t\u0012\u0011\n\tfile_size\u0018\u0004 \u0002(\u0004\"Q\n\u000enew_file_rep_t\u0012\u000f\n\u0007file_id\u0018\u0001 \u0002(\u0004\u0012\u0012\n\nchunk_size\u0018\u0002 \u0002(\r\u0012\u001a\n\u000emissing_chunks\u0018\u0003 \u0003(\rB\u0002\u0010\u0001\"<\n\u000fnew_chunk_req_t\u0012\u000f\n\u0007file_id\u0018\u0001 ", "\u0002(\u0004\u0012\n\n\u0002sn\u0018\u0002 \u0002(\r\u0012\f\n\u0004data\u0018\u0003 \u0002(\f*)\n\u0010check_sum_type_t\u0012\u0015\n\u0011BFS_CHECK_SUM_MD5\u0010\u0001*D\n\nreq_type_t\u0012\u0011\n\rAUTHORIZE_REQ\u0010\u0000\u0012\u0010\n\fNEW_FILE_REQ\u0010\u0001\u0012\u0011\n\rNEW_CHUNK_REQ\u0010\u0002*L\n\nrep_type_t\u0012\n\n\u0006OK_REP\u0010\u0000\u0012\r\n\tERROR_REP\u0010\u0001\u0012\u0010\n\fNEW_FILE_REP\u0010\u0002\u0012\u0011\n\rNEW_CHUNK_REP\u0010\u0003"};
        com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(com.google.protobuf.Descriptors.FileDescriptor root) {
                Bfs.descriptor = root;
                Bfs.internal_static_io_bravitra_bfs_protocol_ok_rep_t_descriptor = Bfs.getDescriptor().getMessageTypes().get(0);
                Bfs.internal_static_io_bravitra_bfs_protocol_ok_rep_t_fieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(Bfs.internal_static_io_bravitra_bfs_protocol_ok_rep_t_descriptor, new String[0]);
                Bfs.internal_static_io_bravitra_bfs_protocol_error_rep_t_descriptor = Bfs.getDescriptor().getMessageTypes().get(1);
                Bfs.internal_static_io_bravitra_bfs_protocol_error_rep_t_fieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(Bfs.internal_static_io_bravitra_bfs_protocol_error_rep_t_descriptor, new String[]{"Errcode", "Errmsg"});
                Bfs.internal_static_io_bravitra_bfs_protocol_authorize_req_t_descriptor = Bfs.getDescriptor().getMessageTypes().get(2);
                Bfs.internal_static_io_bravitra_bfs_protocol_authorize_req_t_fieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(Bfs.internal_static_io_bravitra_bfs_protocol_authorize_req_t_descriptor, new String[]{"Token"});
                Bfs.internal_static_io_bravitra_bfs_protocol_new_file_req_t_descriptor = Bfs.getDescriptor().getMessageTypes().get(3);
                Bfs.internal_static_io_bravitra_bfs_protocol_new_file_req_t_fieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(Bfs.internal_static_io_bravitra_bfs_protocol_new_file_req_t_descriptor, new String[]{"OrgId", "CheckSumType", "CheckSumValue", "FileSize"});
                Bfs.internal_static_io_bravitra_bfs_protocol_new_file_rep_t_descriptor = Bfs.getDescriptor().getMessageTypes().get(4);
                Bfs.internal_static_io_bravitra_bfs_protocol_new_file_rep_t_fieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(Bfs.internal_static_io_bravitra_bfs_protocol_new_file_rep_t_descriptor, new String[]{"FileId", "ChunkSize", "MissingChunks"});
                Bfs.internal_static_io_bravitra_bfs_protocol_new_chunk_req_t_descriptor = Bfs.getDescriptor().getMessageTypes().get(5);
                Bfs.internal_static_io_bravitra_bfs_protocol_new_chunk_req_t_fieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(Bfs.internal_static_io_bravitra_bfs_protocol_new_chunk_req_t_descriptor, new String[]{"FileId", "Sn", "Data"});
                return null;
            }
        };
        com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new com.google.protobuf.Descriptors.FileDescriptor[0], assigner);
    }

    public interface new_chunk_req_tOrBuilder extends MessageOrBuilder {
        boolean hasFileId();

        long getFileId();

        boolean hasSn();

        int getSn();

        boolean hasData();

        ByteString getData();
    }

    public static final class new_chunk_req_t extends GeneratedMessage implements Bfs.new_chunk_req_tOrBuilder {
        private static final long serialVersionUID = 0L;
        private int bitField0_;
        public static final int FILE_ID_FIELD_NUMBER = 1;
        private long fileId_;
        public static final int SN_FIELD_NUMBER = 2;
        private int sn_;
        public static final int DATA_FIELD_NUMBER = 3;
        private ByteString data_;
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;
        public static Parser<new_chunk_req_t> PARSER = new AbstractParser<new_chunk_req_t>() {
            public Bfs.new_chunk_req_t parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new Bfs.new_chunk_req_t(input, extensionRegistry);
            }
        };
        private static final new_chunk_req_t defaultInstance = new new_chunk_req_t(true);
        private final UnknownFieldSet unknownFields;

        private new_chunk_req_t(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private new_chunk_req_t(boolean noInit) {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static Bfs.new_chunk_req_t getDefaultInstance() {
            return defaultInstance;
        }

        public Bfs.new_chunk_req_t getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private new_chunk_req_t(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;

            while(!done) {
                try {
                    try {
                        int tag = input.readTag();
                        switch(tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                this.bitField0_ |= 1;
                                this.fileId_ = input.readUInt64();
                                break;
                            case 16:
                                this.bitField0_ |= 2;
                                this.sn_ = input.readUInt32();
                                break;
                            case 26:
                                this.bitField0_ |= 4;
                                this.data_ = input.readBytes();
                                break;
                            default:
                                if(!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e) {
                        throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
                    }
                } catch (Throwable e) {
                    this.unknownFields = unknownFields.build();
                    this.makeExtensionsImmutable();
                    throw e;
                }
            }

            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return Bfs.internal_static_io_bravitra_bfs_protocol_new_chunk_req_t_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return Bfs.internal_static_io_bravitra_bfs_protocol_new_chunk_req_t_fieldAccessorTable.ensureFieldAccessorsInitialized(Bfs.new_chunk_req_t.class, Bfs.new_chunk_req_t.Builder.class);
        }

        public Parser<Bfs.new_chunk_req_t> getParserForType() {
            return PARSER;
        }

        public boolean hasFileId() {
            return (this.bitField0_ & 1) == 1;
        }

        public long getFileId() {
            return this.fileId_;
        }

        public boolean hasSn() {
            return (this.bitField0_ & 2) == 2;
        }

        public int getSn() {
            return this.sn_;
        }

        public boolean hasData() {
            return (this.bitField0_ & 4) == 4;
        }

        public ByteString getData() {
            return this.data_;
        }

        private void initFields() {
            this.fileId_ = 0L;
            this.sn_ = 0;
            this.data_ = ByteString.EMPTY;
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if(isInitialized != -1) {
                return isInitialized == 1;
            } else if(!this.hasFileId()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if(!this.hasSn()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if(!this.hasData()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            this.getSerializedSize();
            if((this.bitField0_ & 1) == 1) {
                output.writeUInt64(1, this.fileId_);
            }

            if((this.bitField0_ & 2) == 2) {
                output.writeUInt32(2, this.sn_);
            }

            if((this.bitField0_ & 4) == 4) {
                output.writeBytes(3, this.data_);
            }

            this.getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if(size != -1) {
                return size;
            } else {
                size = 0;
                if((this.bitField0_ & 1) == 1) {
                    size += CodedOutputStream.computeUInt64Size(1, this.fileId_);
                }

                if((this.bitField0_ & 2) == 2) {
                    size += CodedOutputStream.computeUInt32Size(2, this.sn_);
                }

                if((this.bitField0_ & 4) == 4) {
                    size += CodedOutputStream.computeBytesSize(3, this.data_);
                }

                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static Bfs.new_chunk_req_t parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Bfs.new_chunk_req_t parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Bfs.new_chunk_req_t parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Bfs.new_chunk_req_t parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Bfs.new_chunk_req_t parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Bfs.new_chunk_req_t parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Bfs.new_chunk_req_t parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static Bfs.new_chunk_req_t parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static Bfs.new_chunk_req_t parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Bfs.new_chunk_req_t parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Bfs.new_chunk_req_t.Builder newBuilder() {
            return Bfs.new_chunk_req_t.Builder.create();
        }

        public Bfs.new_chunk_req_t.Builder newBuilderForType() {
            return newBuilder();
        }

        public static Bfs.new_chunk_req_t.Builder newBuilder(Bfs.new_chunk_req_t prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Bfs.new_chunk_req_t.Builder toBuilder() {
            return newBuilder(this);
        }

        protected Bfs.new_chunk_req_t.Builder newBuilderForType(BuilderParent parent) {
            Bfs.new_chunk_req_t.Builder builder = new Bfs.new_chunk_req_t.Builder(parent);
            return builder;
        }

        static {
            defaultInstance.initFields();
        }

        public static final class Builder extends GeneratedMessage.Builder<Bfs.new_chunk_req_t.Builder> implements Bfs.new_chunk_req_tOrBuilder {
            private int bitField0_;
            private long fileId_;
            private int sn_;
            private ByteString data_;

            public static final Descriptors.Descriptor getDescriptor() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_new_chunk_req_t_descriptor;
            }

            protected FieldAccessorTable internalGetFieldAccessorTable() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_new_chunk_req_t_fieldAccessorTable.ensureFieldAccessorsInitialized(Bfs.new_chunk_req_t.class, Bfs.new_chunk_req_t.Builder.class);
            }

            private Builder() {
                this.data_ = ByteString.EMPTY;
                this.maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent parent) {
                super(parent);
                this.data_ = ByteString.EMPTY;
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if(Bfs.new_chunk_req_t.alwaysUseFieldBuilders) {
                }

            }

            private static Bfs.new_chunk_req_t.Builder create() {
                return new Bfs.new_chunk_req_t.Builder();
            }

            public Bfs.new_chunk_req_t.Builder clear() {
                super.clear();
                this.fileId_ = 0L;
                this.bitField0_ &= -2;
                this.sn_ = 0;
                this.bitField0_ &= -3;
                this.data_ = ByteString.EMPTY;
                this.bitField0_ &= -5;
                return this;
            }

            public Bfs.new_chunk_req_t.Builder clone() {
                return create().mergeFrom(this.buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_new_chunk_req_t_descriptor;
            }

            public Bfs.new_chunk_req_t getDefaultInstanceForType() {
                return Bfs.new_chunk_req_t.getDefaultInstance();
            }

            public Bfs.new_chunk_req_t build() {
                Bfs.new_chunk_req_t result = this.buildPartial();
                if(!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public Bfs.new_chunk_req_t buildPartial() {
                Bfs.new_chunk_req_t result = new Bfs.new_chunk_req_t(this);
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if((from_bitField0_ & 1) == 1) {
                    to_bitField0_ |= 1;
                }

                result.fileId_ = this.fileId_;
                if((from_bitField0_ & 2) == 2) {
                    to_bitField0_ |= 2;
                }

                result.sn_ = this.sn_;
                if((from_bitField0_ & 4) == 4) {
                    to_bitField0_ |= 4;
                }

                result.data_ = this.data_;
                result.bitField0_ = to_bitField0_;
                this.onBuilt();
                return result;
            }

            public Bfs.new_chunk_req_t.Builder mergeFrom(Message other) {
                return other instanceof Bfs.new_chunk_req_t?this.mergeFrom((Bfs.new_chunk_req_t)other):super.mergeFrom(other);
            }

            public Bfs.new_chunk_req_t.Builder mergeFrom(Bfs.new_chunk_req_t other) {
                if(other != Bfs.new_chunk_req_t.getDefaultInstance()) {
                    if(other.hasFileId()) {
                        this.setFileId(other.getFileId());
                    }

                    if(other.hasSn()) {
                        this.setSn(other.getSn());
                    }

                    if(other.hasData()) {
                        this.setData(other.getData());
                    }

                    this.mergeUnknownFields(other.getUnknownFields());
                }

                return this;
            }

            public final boolean isInitialized() {
                return !this.hasFileId()?false:(!this.hasSn()?false:this.hasData());
            }

            public Bfs.new_chunk_req_t.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                Bfs.new_chunk_req_t parsedMessage = null;
                try {
                    parsedMessage = Bfs.new_chunk_req_t.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Bfs.new_chunk_req_t)e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if(parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }

                return this;
            }

            public boolean hasFileId() {
                return (this.bitField0_ & 1) == 1;
            }

            public long getFileId() {
                return this.fileId_;
            }

            public Bfs.new_chunk_req_t.Builder setFileId(long value) {
                this.bitField0_ |= 1;
                this.fileId_ = value;
                this.onChanged();
                return this;
            }

            public Bfs.new_chunk_req_t.Builder clearFileId() {
                this.bitField0_ &= -2;
                this.fileId_ = 0L;
                this.onChanged();
                return this;
            }

            public boolean hasSn() {
                return (this.bitField0_ & 2) == 2;
            }

            public int getSn() {
                return this.sn_;
            }

            public Bfs.new_chunk_req_t.Builder setSn(int value) {
                this.bitField0_ |= 2;
                this.sn_ = value;
                this.onChanged();
                return this;
            }

            public Bfs.new_chunk_req_t.Builder clearSn() {
                this.bitField0_ &= -3;
                this.sn_ = 0;
                this.onChanged();
                return this;
            }

            public boolean hasData() {
                return (this.bitField0_ & 4) == 4;
            }

            public ByteString getData() {
                return this.data_;
            }

            public Bfs.new_chunk_req_t.Builder setData(ByteString value) {
                if(value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 4;
                    this.data_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Bfs.new_chunk_req_t.Builder clearData() {
                this.bitField0_ &= -5;
                this.data_ = Bfs.new_chunk_req_t.getDefaultInstance().getData();
                this.onChanged();
                return this;
            }

        }
    }

    public interface new_file_rep_tOrBuilder extends MessageOrBuilder {
        boolean hasFileId();

        long getFileId();

        boolean hasChunkSize();

        int getChunkSize();

        List<Integer> getMissingChunksList();

        int getMissingChunksCount();

        int getMissingChunks(int index);
    }

    public static final class new_file_rep_t extends GeneratedMessage implements Bfs.new_file_rep_tOrBuilder {
        private static final long serialVersionUID = 0L;
        private int bitField0_;
        public static final int FILE_ID_FIELD_NUMBER = 1;
        private long fileId_;
        public static final int CHUNK_SIZE_FIELD_NUMBER = 2;
        private int chunkSize_;
        public static final int MISSING_CHUNKS_FIELD_NUMBER = 3;
        private List<Integer> missingChunks_;
        private int missingChunksMemoizedSerializedSize;
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;
        public static Parser<new_file_rep_t> PARSER = new AbstractParser<new_file_rep_t>() {
            public Bfs.new_file_rep_t parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new Bfs.new_file_rep_t(input, extensionRegistry);
            }
        };
        private static final new_file_rep_t defaultInstance = new new_file_rep_t(true);
        private final UnknownFieldSet unknownFields;

        private new_file_rep_t(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.missingChunksMemoizedSerializedSize = -1;
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private new_file_rep_t(boolean noInit) {
            this.missingChunksMemoizedSerializedSize = -1;
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static Bfs.new_file_rep_t getDefaultInstance() {
            return defaultInstance;
        }

        public Bfs.new_file_rep_t getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private new_file_rep_t(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.missingChunksMemoizedSerializedSize = -1;
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.initFields();
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;

            while(!done) {
                try {
                    try {
                        int tag = input.readTag();
                        switch(tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                this.bitField0_ |= 1;
                                this.fileId_ = input.readUInt64();
                                break;
                            case 16:
                                this.bitField0_ |= 2;
                                this.chunkSize_ = input.readUInt32();
                                break;
                            case 24:
                                if((mutable_bitField0_ & 4) != 4) {
                                    this.missingChunks_ = new ArrayList<>();
                                    mutable_bitField0_ |= 4;
                                }

                                this.missingChunks_.add(Integer.valueOf(input.readUInt32()));
                                break;
                            case 26:
                                // packed encoding of missing_chunks
                                int length = input.readRawVarint32();
                                int limit = input.pushLimit(length);
                                if((mutable_bitField0_ & 4) != 4 && input.getBytesUntilLimit() > 0) {
                                    this.missingChunks_ = new ArrayList<>();
                                    mutable_bitField0_ |= 4;
                                }

                                while(input.getBytesUntilLimit() > 0) {
                                    this.missingChunks_.add(Integer.valueOf(input.readUInt32()));
                                }

                                input.popLimit(limit);
                                break;
                            default:
                                if(!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e) {
                        throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
                    }
                } catch (Throwable e) {
                    if((mutable_bitField0_ & 4) == 4) {
                        this.missingChunks_ = Collections.unmodifiableList(this.missingChunks_);
                    }

                    this.unknownFields = unknownFields.build();
                    this.makeExtensionsImmutable();
                    throw e;
                }
            }

            if((mutable_bitField0_ & 4) == 4) {
                this.missingChunks_ = Collections.unmodifiableList(this.missingChunks_);
            }

            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return Bfs.internal_static_io_bravitra_bfs_protocol_new_file_rep_t_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return Bfs.internal_static_io_bravitra_bfs_protocol_new_file_rep_t_fieldAccessorTable.ensureFieldAccessorsInitialized(Bfs.new_file_rep_t.class, Bfs.new_file_rep_t.Builder.class);
        }

        public Parser<Bfs.new_file_rep_t> getParserForType() {
            return PARSER;
        }

        public boolean hasFileId() {
            return (this.bitField0_ & 1) == 1;
        }

        public long getFileId() {
            return this.fileId_;
        }

        public boolean hasChunkSize() {
            return (this.bitField0_ & 2) == 2;
        }

        public int getChunkSize() {
            return this.chunkSize_;
        }

        public List<Integer> getMissingChunksList() {
            return this.missingChunks_;
        }

        public int getMissingChunksCount() {
            return this.missingChunks_.size();
        }

        public int getMissingChunks(int index) {
            return this.missingChunks_.get(index).intValue();
        }

        private void initFields() {
            this.fileId_ = 0L;
            this.chunkSize_ = 0;
            this.missingChunks_ = Collections.emptyList();
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if(isInitialized != -1) {
                return isInitialized == 1;
            } else if(!this.hasFileId()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if(!this.hasChunkSize()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            this.getSerializedSize();
            if((this.bitField0_ & 1) == 1) {
                output.writeUInt64(1, this.fileId_);
            }

            if((this.bitField0_ & 2) == 2) {
                output.writeUInt32(2, this.chunkSize_);
            }

            if(this.getMissingChunksList().size() > 0) {
                output.writeRawVarint32(26);
                output.writeRawVarint32(this.missingChunksMemoizedSerializedSize);
            }

            for(int i = 0; i < this.missingChunks_.size(); ++i) {
                output.writeUInt32NoTag(this.missingChunks_.get(i).intValue());
            }

            this.getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if(size != -1) {
                return size;
            } else {
                size = 0;
                if((this.bitField0_ & 1) == 1) {
                    size += CodedOutputStream.computeUInt64Size(1, this.fileId_);
                }

                if((this.bitField0_ & 2) == 2) {
                    size += CodedOutputStream.computeUInt32Size(2, this.chunkSize_);
                }

                int dataSize = 0;

                for(int i = 0; i < this.missingChunks_.size(); ++i) {
                    dataSize += CodedOutputStream.computeUInt32SizeNoTag(this.missingChunks_.get(i).intValue());
                }

                size += dataSize;
                if(!this.getMissingChunksList().isEmpty()) {
                    size += 1;
                    size += CodedOutputStream.computeInt32SizeNoTag(dataSize);
                }

                this.missingChunksMemoizedSerializedSize = dataSize;
                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static Bfs.new_file_rep_t parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Bfs.new_file_rep_t parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Bfs.new_file_rep_t parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Bfs.new_file_rep_t parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Bfs.new_file_rep_t parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Bfs.new_file_rep_t parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Bfs.new_file_rep_t parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static Bfs.new_file_rep_t parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static Bfs.new_file_rep_t parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Bfs.new_file_rep_t parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Bfs.new_file_rep_t.Builder newBuilder() {
            return Bfs.new_file_rep_t.Builder.create();
        }

        public Bfs.new_file_rep_t.Builder newBuilderForType() {
            return newBuilder();
        }

        public static Bfs.new_file_rep_t.Builder newBuilder(Bfs.new_file_rep_t prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Bfs.new_file_rep_t.Builder toBuilder() {
            return newBuilder(this);
        }

        protected Bfs.new_file_rep_t.Builder newBuilderForType(BuilderParent parent) {
            Bfs.new_file_rep_t.Builder builder = new Bfs.new_file_rep_t.Builder(parent);
            return builder;
        }

        static {
            defaultInstance.initFields();
        }

        public static final class Builder extends GeneratedMessage.Builder<Bfs.new_file_rep_t.Builder> implements Bfs.new_file_rep_tOrBuilder {
            private int bitField0_;
            private long fileId_;
            private int chunkSize_;
            private List<Integer> missingChunks_;

            public static final Descriptors.Descriptor getDescriptor() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_new_file_rep_t_descriptor;
            }

            protected FieldAccessorTable internalGetFieldAccessorTable() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_new_file_rep_t_fieldAccessorTable.ensureFieldAccessorsInitialized(Bfs.new_file_rep_t.class, Bfs.new_file_rep_t.Builder.class);
            }

            private Builder() {
                this.missingChunks_ = Collections.emptyList();
                this.maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent parent) {
                super(parent);
                this.missingChunks_ = Collections.emptyList();
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if(Bfs.new_file_rep_t.alwaysUseFieldBuilders) {
                }

            }

            private static Bfs.new_file_rep_t.Builder create() {
                return new Bfs.new_file_rep_t.Builder();
            }

            public Bfs.new_file_rep_t.Builder clear() {
                super.clear();
                this.fileId_ = 0L;
                this.bitField0_ &= -2;
                this.chunkSize_ = 0;
                this.bitField0_ &= -3;
                this.missingChunks_ = Collections.emptyList();
                this.bitField0_ &= -5;
                return this;
            }

            public Bfs.new_file_rep_t.Builder clone() {
                return create().mergeFrom(this.buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_new_file_rep_t_descriptor;
            }

            public Bfs.new_file_rep_t getDefaultInstanceForType() {
                return Bfs.new_file_rep_t.getDefaultInstance();
            }

            public Bfs.new_file_rep_t build() {
                Bfs.new_file_rep_t result = this.buildPartial();
                if(!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public Bfs.new_file_rep_t buildPartial() {
                Bfs.new_file_rep_t result = new Bfs.new_file_rep_t(this);
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if((from_bitField0_ & 1) == 1) {
                    to_bitField0_ |= 1;
                }

                result.fileId_ = this.fileId_;
                if((from_bitField0_ & 2) == 2) {
                    to_bitField0_ |= 2;
                }

                result.chunkSize_ = this.chunkSize_;
                if((this.bitField0_ & 4) == 4) {
                    this.missingChunks_ = Collections.unmodifiableList(this.missingChunks_);
                    this.bitField0_ &= -5;
                }

                result.missingChunks_ = this.missingChunks_;
                result.bitField0_ = to_bitField0_;
                this.onBuilt();
                return result;
            }

            public Bfs.new_file_rep_t.Builder mergeFrom(Message other) {
                return other instanceof Bfs.new_file_rep_t?this.mergeFrom((Bfs.new_file_rep_t)other):super.mergeFrom(other);
            }

            public Bfs.new_file_rep_t.Builder mergeFrom(Bfs.new_file_rep_t other) {
                if(other != Bfs.new_file_rep_t.getDefaultInstance()) {
                    if(other.hasFileId()) {
                        this.setFileId(other.getFileId());
                    }

                    if(other.hasChunkSize()) {
                        this.setChunkSize(other.getChunkSize());
                    }

                    if(!other.missingChunks_.isEmpty()) {
                        if(this.missingChunks_.isEmpty()) {
                            this.missingChunks_ = other.missingChunks_;
                            this.bitField0_ &= -5;
                        } else {
                            this.ensureMissingChunksIsMutable();
                            this.missingChunks_.addAll(other.missingChunks_);
                        }

                        this.onChanged();
                    }

                    this.mergeUnknownFields(other.getUnknownFields());
                }

                return this;
            }

            public final boolean isInitialized() {
                return !this.hasFileId()?false:this.hasChunkSize();
            }

            public Bfs.new_file_rep_t.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                Bfs.new_file_rep_t parsedMessage = null;
                try {
                    parsedMessage = Bfs.new_file_rep_t.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Bfs.new_file_rep_t)e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if(parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }

                return this;
            }

            public boolean hasFileId() {
                return (this.bitField0_ & 1) == 1;
            }

            public long getFileId() {
                return this.fileId_;
            }

            public Bfs.new_file_rep_t.Builder setFileId(long value) {
                this.bitField0_ |= 1;
                this.fileId_ = value;
                this.onChanged();
                return this;
            }

            public Bfs.new_file_rep_t.Builder clearFileId() {
                this.bitField0_ &= -2;
                this.fileId_ = 0L;
                this.onChanged();
                return this;
            }

            public boolean hasChunkSize() {
                return (this.bitField0_ & 2) == 2;
            }

            public int getChunkSize() {
                return this.chunkSize_;
            }

            public Bfs.new_file_rep_t.Builder setChunkSize(int value) {
                this.bitField0_ |= 2;
                this.chunkSize_ = value;
                this.onChanged();
                return this;
            }

            public Bfs.new_file_rep_t.Builder clearChunkSize() {
                this.bitField0_ &= -3;
                this.chunkSize_ = 0;
                this.onChanged();
                return this;
            }

            private void ensureMissingChunksIsMutable() {
                if((this.bitField0_ & 4) != 4) {
                    this.missingChunks_ = new ArrayList<>(this.missingChunks_);
                    this.bitField0_ |= 4;
                }

            }

            public List<Integer> getMissingChunksList() {
                return Collections.unmodifiableList(this.missingChunks_);
            }

            public int getMissingChunksCount() {
                return this.missingChunks_.size();
            }

            public int getMissingChunks(int index) {
                return this.missingChunks_.get(index).intValue();
            }

            public Bfs.new_file_rep_t.Builder setMissingChunks(int index, int value) {
                this.ensureMissingChunksIsMutable();
                this.missingChunks_.set(index, Integer.valueOf(value));
                this.onChanged();
                return this;
            }

            public Bfs.new_file_rep_t.Builder addMissingChunks(int value) {
                this.ensureMissingChunksIsMutable();
                this.missingChunks_.add(Integer.valueOf(value));
                this.onChanged();
                return this;
            }

            public Bfs.new_file_rep_t.Builder addAllMissingChunks(Iterable<? extends Integer> values) {
                this.ensureMissingChunksIsMutable();
                addAll(values, this.missingChunks_);
                this.onChanged();
                return this;
            }

            public Bfs.new_file_rep_t.Builder clearMissingChunks() {
                this.missingChunks_ = Collections.emptyList();
                this.bitField0_ &= -5;
                this.onChanged();
                return this;
            }

        }
    }

    public interface new_file_req_tOrBuilder extends MessageOrBuilder {
        boolean hasOrgId();

        long getOrgId();

        boolean hasCheckSumType();

        check_sum_type_t getCheckSumType();

        boolean hasCheckSumValue();

        String getCheckSumValue();

        ByteString getCheckSumValueBytes();

        boolean hasFileSize();

        long getFileSize();
    }

    public static final class new_file_req_t extends GeneratedMessage implements Bfs.new_file_req_tOrBuilder {
        private static final long serialVersionUID = 0L;
        private int bitField0_;
        public static final int ORG_ID_FIELD_NUMBER = 1;
        private long orgId_;
        public static final int CHECK_SUM_TYPE_FIELD_NUMBER = 2;
        private check_sum_type_t checkSumType_;
        public static final int CHECK_SUM_VALUE_FIELD_NUMBER = 3;
        private Object checkSumValue_;
        public static final int FILE_SIZE_FIELD_NUMBER = 4;
        private long fileSize_;
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;
        public static Parser<new_file_req_t> PARSER = new AbstractParser<new_file_req_t>() {
            public Bfs.new_file_req_t parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new Bfs.new_file_req_t(input, extensionRegistry);
            }
        };
        private static final new_file_req_t defaultInstance = new new_file_req_t(true);
        private final UnknownFieldSet unknownFields;

        private new_file_req_t(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private new_file_req_t(boolean noInit) {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static Bfs.new_file_req_t getDefaultInstance() {
            return defaultInstance;
        }

        public Bfs.new_file_req_t getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private new_file_req_t(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;

            while(!done) {
                try {
                    try {
                        int tag = input.readTag();
                        switch(tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                this.bitField0_ |= 1;
                                this.orgId_ = input.readUInt64();
                                break;
                            case 16:
                                // unknown enum numbers are kept as unknown fields
                                int rawValue = input.readEnum();
                                check_sum_type_t value = check_sum_type_t.valueOf(rawValue);
                                if(value == null) {
                                    unknownFields.mergeVarintField(2, rawValue);
                                } else {
                                    this.bitField0_ |= 2;
                                    this.checkSumType_ = value;
                                }
                                break;
                            case 26:
                                this.bitField0_ |= 4;
                                this.checkSumValue_ = input.readBytes();
                                break;
                            case 32:
                                this.bitField0_ |= 8;
                                this.fileSize_ = input.readUInt64();
                                break;
                            default:
                                if(!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e) {
                        throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
                    }
                } catch (Throwable e) {
                    this.unknownFields = unknownFields.build();
                    this.makeExtensionsImmutable();
                    throw e;
                }
            }

            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return Bfs.internal_static_io_bravitra_bfs_protocol_new_file_req_t_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return Bfs.internal_static_io_bravitra_bfs_protocol_new_file_req_t_fieldAccessorTable.ensureFieldAccessorsInitialized(Bfs.new_file_req_t.class, Bfs.new_file_req_t.Builder.class);
        }

        public Parser<Bfs.new_file_req_t> getParserForType() {
            return PARSER;
        }

        public boolean hasOrgId() {
            return (this.bitField0_ & 1) == 1;
        }

        public long getOrgId() {
            return this.orgId_;
        }

        public boolean hasCheckSumType() {
            return (this.bitField0_ & 2) == 2;
        }

        public check_sum_type_t getCheckSumType() {
            return this.checkSumType_;
        }

        public boolean hasCheckSumValue() {
            return (this.bitField0_ & 4) == 4;
        }

        public String getCheckSumValue() {
            Object ref = this.checkSumValue_;
            if(ref instanceof String) {
                return (String)ref;
            } else {
                ByteString bs = (ByteString)ref;
                String s = bs.toStringUtf8();
                if(bs.isValidUtf8()) {
                    this.checkSumValue_ = s;
                }

                return s;
            }
        }

        public ByteString getCheckSumValueBytes() {
            Object ref = this.checkSumValue_;
            if(ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String)ref);
                this.checkSumValue_ = b;
                return b;
            } else {
                return (ByteString)ref;
            }
        }

        public boolean hasFileSize() {
            return (this.bitField0_ & 8) == 8;
        }

        public long getFileSize() {
            return this.fileSize_;
        }

        private void initFields() {
            this.orgId_ = 0L;
            this.checkSumType_ = check_sum_type_t.BFS_CHECK_SUM_MD5;
            this.checkSumValue_ = "";
            this.fileSize_ = 0L;
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if(isInitialized != -1) {
                return isInitialized == 1;
            } else if(!this.hasOrgId()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if(!this.hasCheckSumType()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if(!this.hasCheckSumValue()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if(!this.hasFileSize()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            this.getSerializedSize();
            if((this.bitField0_ & 1) == 1) {
                output.writeUInt64(1, this.orgId_);
            }

            if((this.bitField0_ & 2) == 2) {
                output.writeEnum(2, this.checkSumType_.getNumber());
            }

            if((this.bitField0_ & 4) == 4) {
                output.writeBytes(3, this.getCheckSumValueBytes());
            }

            if((this.bitField0_ & 8) == 8) {
                output.writeUInt64(4, this.fileSize_);
            }

            this.getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if(size != -1) {
                return size;
            } else {
                size = 0;
                if((this.bitField0_ & 1) == 1) {
                    size += CodedOutputStream.computeUInt64Size(1, this.orgId_);
                }

                if((this.bitField0_ & 2) == 2) {
                    size += CodedOutputStream.computeEnumSize(2, this.checkSumType_.getNumber());
                }

                if((this.bitField0_ & 4) == 4) {
                    size += CodedOutputStream.computeBytesSize(3, this.getCheckSumValueBytes());
                }

                if((this.bitField0_ & 8) == 8) {
                    size += CodedOutputStream.computeUInt64Size(4, this.fileSize_);
                }

                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static Bfs.new_file_req_t parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Bfs.new_file_req_t parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Bfs.new_file_req_t parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Bfs.new_file_req_t parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Bfs.new_file_req_t parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Bfs.new_file_req_t parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Bfs.new_file_req_t parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static Bfs.new_file_req_t parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static Bfs.new_file_req_t parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Bfs.new_file_req_t parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Bfs.new_file_req_t.Builder newBuilder() {
            return Bfs.new_file_req_t.Builder.create();
        }

        public Bfs.new_file_req_t.Builder newBuilderForType() {
            return newBuilder();
        }

        public static Bfs.new_file_req_t.Builder newBuilder(Bfs.new_file_req_t prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Bfs.new_file_req_t.Builder toBuilder() {
            return newBuilder(this);
        }

        protected Bfs.new_file_req_t.Builder newBuilderForType(BuilderParent parent) {
            Bfs.new_file_req_t.Builder builder = new Bfs.new_file_req_t.Builder(parent);
            return builder;
        }

        static {
            defaultInstance.initFields();
        }

        public static final class Builder extends GeneratedMessage.Builder<Bfs.new_file_req_t.Builder> implements Bfs.new_file_req_tOrBuilder {
            private int bitField0_;
            private long orgId_;
            private check_sum_type_t checkSumType_;
            private Object checkSumValue_;
            private long fileSize_;

            public static final Descriptors.Descriptor getDescriptor() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_new_file_req_t_descriptor;
            }

            protected FieldAccessorTable internalGetFieldAccessorTable() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_new_file_req_t_fieldAccessorTable.ensureFieldAccessorsInitialized(Bfs.new_file_req_t.class, Bfs.new_file_req_t.Builder.class);
            }

            private Builder() {
                this.checkSumType_ = check_sum_type_t.BFS_CHECK_SUM_MD5;
                this.checkSumValue_ = "";
                this.maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent parent) {
                super(parent);
                this.checkSumType_ = check_sum_type_t.BFS_CHECK_SUM_MD5;
                this.checkSumValue_ = "";
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if(Bfs.new_file_req_t.alwaysUseFieldBuilders) {
                }

            }

            private static Bfs.new_file_req_t.Builder create() {
                return new Bfs.new_file_req_t.Builder();
            }

            public Bfs.new_file_req_t.Builder clear() {
                super.clear();
                this.orgId_ = 0L;
                this.bitField0_ &= -2;
                this.checkSumType_ = check_sum_type_t.BFS_CHECK_SUM_MD5;
                this.bitField0_ &= -3;
                this.checkSumValue_ = "";
                this.bitField0_ &= -5;
                this.fileSize_ = 0L;
                this.bitField0_ &= -9;
                return this;
            }

            public Bfs.new_file_req_t.Builder clone() {
                return create().mergeFrom(this.buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_new_file_req_t_descriptor;
            }

            public Bfs.new_file_req_t getDefaultInstanceForType() {
                return Bfs.new_file_req_t.getDefaultInstance();
            }

            public Bfs.new_file_req_t build() {
                Bfs.new_file_req_t result = this.buildPartial();
                if(!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public Bfs.new_file_req_t buildPartial() {
                Bfs.new_file_req_t result = new Bfs.new_file_req_t(this);
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if((from_bitField0_ & 1) == 1) {
                    to_bitField0_ |= 1;
                }

                result.orgId_ = this.orgId_;
                if((from_bitField0_ & 2) == 2) {
                    to_bitField0_ |= 2;
                }

                result.checkSumType_ = this.checkSumType_;
                if((from_bitField0_ & 4) == 4) {
                    to_bitField0_ |= 4;
                }

                result.checkSumValue_ = this.checkSumValue_;
                if((from_bitField0_ & 8) == 8) {
                    to_bitField0_ |= 8;
                }

                result.fileSize_ = this.fileSize_;
                result.bitField0_ = to_bitField0_;
                this.onBuilt();
                return result;
            }

            public Bfs.new_file_req_t.Builder mergeFrom(Message other) {
                return other instanceof Bfs.new_file_req_t?this.mergeFrom((Bfs.new_file_req_t)other):super.mergeFrom(other);
            }

            public Bfs.new_file_req_t.Builder mergeFrom(Bfs.new_file_req_t other) {
                if(other != Bfs.new_file_req_t.getDefaultInstance()) {
                    if(other.hasOrgId()) {
                        this.setOrgId(other.getOrgId());
                    }

                    if(other.hasCheckSumType()) {
                        this.setCheckSumType(other.getCheckSumType());
                    }

                    if(other.hasCheckSumValue()) {
                        this.bitField0_ |= 4;
                        this.checkSumValue_ = other.checkSumValue_;
                        this.onChanged();
                    }

                    if(other.hasFileSize()) {
                        this.setFileSize(other.getFileSize());
                    }

                    this.mergeUnknownFields(other.getUnknownFields());
                }

                return this;
            }

            public final boolean isInitialized() {
                return !this.hasOrgId()?false:(!this.hasCheckSumType()?false:(!this.hasCheckSumValue()?false:this.hasFileSize()));
            }

            public Bfs.new_file_req_t.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                Bfs.new_file_req_t parsedMessage = null;
                try {
                    parsedMessage = Bfs.new_file_req_t.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Bfs.new_file_req_t)e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if(parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }

                return this;
            }

            public boolean hasOrgId() {
                return (this.bitField0_ & 1) == 1;
            }

            public long getOrgId() {
                return this.orgId_;
            }

            public Bfs.new_file_req_t.Builder setOrgId(long value) {
                this.bitField0_ |= 1;
                this.orgId_ = value;
                this.onChanged();
                return this;
            }

            public Bfs.new_file_req_t.Builder clearOrgId() {
                this.bitField0_ &= -2;
                this.orgId_ = 0L;
                this.onChanged();
                return this;
            }

            public boolean hasCheckSumType() {
                return (this.bitField0_ & 2) == 2;
            }

            public check_sum_type_t getCheckSumType() {
                return this.checkSumType_;
            }

            public Bfs.new_file_req_t.Builder setCheckSumType(check_sum_type_t value) {
                if(value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 2;
                    this.checkSumType_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Bfs.new_file_req_t.Builder clearCheckSumType() {
                this.bitField0_ &= -3;
                this.checkSumType_ = check_sum_type_t.BFS_CHECK_SUM_MD5;
                this.onChanged();
                return this;
            }

            public boolean hasCheckSumValue() {
                return (this.bitField0_ & 4) == 4;
            }

            public String getCheckSumValue() {
                Object ref = this.checkSumValue_;
                if(!(ref instanceof String)) {
                    ByteString bs = (ByteString)ref;
                    String s = bs.toStringUtf8();
                    this.checkSumValue_ = s;
                    return s;
                } else {
                    return (String)ref;
                }
            }

            public ByteString getCheckSumValueBytes() {
                Object ref = this.checkSumValue_;
                if(ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String)ref);
                    this.checkSumValue_ = b;
                    return b;
                } else {
                    return (ByteString)ref;
                }
            }

            public Bfs.new_file_req_t.Builder setCheckSumValue(String value) {
                if(value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 4;
                    this.checkSumValue_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Bfs.new_file_req_t.Builder clearCheckSumValue() {
                this.bitField0_ &= -5;
                this.checkSumValue_ = Bfs.new_file_req_t.getDefaultInstance().getCheckSumValue();
                this.onChanged();
                return this;
            }

            public Bfs.new_file_req_t.Builder setCheckSumValueBytes(ByteString value) {
                if(value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 4;
                    this.checkSumValue_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public boolean hasFileSize() {
                return (this.bitField0_ & 8) == 8;
            }

            public long getFileSize() {
                return this.fileSize_;
            }

            public Bfs.new_file_req_t.Builder setFileSize(long value) {
                this.bitField0_ |= 8;
                this.fileSize_ = value;
                this.onChanged();
                return this;
            }

            public Bfs.new_file_req_t.Builder clearFileSize() {
                this.bitField0_ &= -9;
                this.fileSize_ = 0L;
                this.onChanged();
                return this;
            }

        }
    }

    public interface authorize_req_tOrBuilder extends MessageOrBuilder {
        boolean hasToken();

        String getToken();

        ByteString getTokenBytes();
    }

    public static final class authorize_req_t extends GeneratedMessage implements Bfs.authorize_req_tOrBuilder {
        private static final long serialVersionUID = 0L;
        private int bitField0_;
        public static final int TOKEN_FIELD_NUMBER = 1;
        private Object token_;
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;
        public static Parser<authorize_req_t> PARSER = new AbstractParser<authorize_req_t>() {
            public Bfs.authorize_req_t parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new Bfs.authorize_req_t(input, extensionRegistry);
            }
        };
        private static final authorize_req_t defaultInstance = new authorize_req_t(true);
        private final UnknownFieldSet unknownFields;

        private authorize_req_t(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private authorize_req_t(boolean noInit) {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static Bfs.authorize_req_t getDefaultInstance() {
            return defaultInstance;
        }

        public Bfs.authorize_req_t getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private authorize_req_t(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;

            while(!done) {
                try {
                    try {
                        int tag = input.readTag();
                        switch(tag) {
                            case 0:
                                done = true;
                                break;
                            case 10:
                                this.bitField0_ |= 1;
                                this.token_ = input.readBytes();
                                break;
                            default:
                                if(!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e) {
                        throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
                    }
                } catch (Throwable e) {
                    this.unknownFields = unknownFields.build();
                    this.makeExtensionsImmutable();
                    throw e;
                }
            }

            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return Bfs.internal_static_io_bravitra_bfs_protocol_authorize_req_t_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return Bfs.internal_static_io_bravitra_bfs_protocol_authorize_req_t_fieldAccessorTable.ensureFieldAccessorsInitialized(Bfs.authorize_req_t.class, Bfs.authorize_req_t.Builder.class);
        }

        public Parser<Bfs.authorize_req_t> getParserForType() {
            return PARSER;
        }

        public boolean hasToken() {
            return (this.bitField0_ & 1) == 1;
        }

        public String getToken() {
            Object ref = this.token_;
            if(ref instanceof String) {
                return (String)ref;
            } else {
                ByteString bs = (ByteString)ref;
                String s = bs.toStringUtf8();
                if(bs.isValidUtf8()) {
                    this.token_ = s;
                }

                return s;
            }
        }

        public ByteString getTokenBytes() {
            Object ref = this.token_;
            if(ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String)ref);
                this.token_ = b;
                return b;
            } else {
                return (ByteString)ref;
            }
        }

        private void initFields() {
            this.token_ = "";
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if(isInitialized != -1) {
                return isInitialized == 1;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            this.getSerializedSize();
            if((this.bitField0_ & 1) == 1) {
                output.writeBytes(1, this.getTokenBytes());
            }

            this.getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if(size != -1) {
                return size;
            } else {
                size = 0;
                if((this.bitField0_ & 1) == 1) {
                    size += CodedOutputStream.computeBytesSize(1, this.getTokenBytes());
                }

                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static Bfs.authorize_req_t parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Bfs.authorize_req_t parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Bfs.authorize_req_t parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Bfs.authorize_req_t parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Bfs.authorize_req_t parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Bfs.authorize_req_t parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Bfs.authorize_req_t parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static Bfs.authorize_req_t parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static Bfs.authorize_req_t parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Bfs.authorize_req_t parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Bfs.authorize_req_t.Builder newBuilder() {
            return Bfs.authorize_req_t.Builder.create();
        }

        public Bfs.authorize_req_t.Builder newBuilderForType() {
            return newBuilder();
        }

        public static Bfs.authorize_req_t.Builder newBuilder(Bfs.authorize_req_t prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Bfs.authorize_req_t.Builder toBuilder() {
            return newBuilder(this);
        }

        protected Bfs.authorize_req_t.Builder newBuilderForType(BuilderParent parent) {
            Bfs.authorize_req_t.Builder builder = new Bfs.authorize_req_t.Builder(parent);
            return builder;
        }

        static {
            defaultInstance.initFields();
        }

        public static final class Builder extends GeneratedMessage.Builder<Bfs.authorize_req_t.Builder> implements Bfs.authorize_req_tOrBuilder {
            private int bitField0_;
            private Object token_;

            public static final Descriptors.Descriptor getDescriptor() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_authorize_req_t_descriptor;
            }

            protected FieldAccessorTable internalGetFieldAccessorTable() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_authorize_req_t_fieldAccessorTable.ensureFieldAccessorsInitialized(Bfs.authorize_req_t.class, Bfs.authorize_req_t.Builder.class);
            }

            private Builder() {
                this.token_ = "";
                this.maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent parent) {
                super(parent);
                this.token_ = "";
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if(Bfs.authorize_req_t.alwaysUseFieldBuilders) {
                }

            }

            private static Bfs.authorize_req_t.Builder create() {
                return new Bfs.authorize_req_t.Builder();
            }

            public Bfs.authorize_req_t.Builder clear() {
                super.clear();
                this.token_ = "";
                this.bitField0_ &= -2;
                return this;
            }

            public Bfs.authorize_req_t.Builder clone() {
                return create().mergeFrom(this.buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_authorize_req_t_descriptor;
            }

            public Bfs.authorize_req_t getDefaultInstanceForType() {
                return Bfs.authorize_req_t.getDefaultInstance();
            }

            public Bfs.authorize_req_t build() {
                Bfs.authorize_req_t result = this.buildPartial();
                if(!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public Bfs.authorize_req_t buildPartial() {
                Bfs.authorize_req_t result = new Bfs.authorize_req_t(this);
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if((from_bitField0_ & 1) == 1) {
                    to_bitField0_ |= 1;
                }

                result.token_ = this.token_;
                result.bitField0_ = to_bitField0_;
                this.onBuilt();
                return result;
            }

            public Bfs.authorize_req_t.Builder mergeFrom(Message other) {
                return other instanceof Bfs.authorize_req_t?this.mergeFrom((Bfs.authorize_req_t)other):super.mergeFrom(other);
            }

            public Bfs.authorize_req_t.Builder mergeFrom(Bfs.authorize_req_t other) {
                if(other != Bfs.authorize_req_t.getDefaultInstance()) {
                    if(other.hasToken()) {
                        this.bitField0_ |= 1;
                        this.token_ = other.token_;
                        this.onChanged();
                    }

                    this.mergeUnknownFields(other.getUnknownFields());
                }

                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            public Bfs.authorize_req_t.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                Bfs.authorize_req_t parsedMessage = null;
                try {
                    parsedMessage = Bfs.authorize_req_t.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Bfs.authorize_req_t)e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if(parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }

                return this;
            }

            public boolean hasToken() {
                return (this.bitField0_ & 1) == 1;
            }

            public String getToken() {
                Object ref = this.token_;
                if(!(ref instanceof String)) {
                    ByteString bs = (ByteString)ref;
                    String s = bs.toStringUtf8();
                    this.token_ = s;
                    return s;
                } else {
                    return (String)ref;
                }
            }

            public ByteString getTokenBytes() {
                Object ref = this.token_;
                if(ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String)ref);
                    this.token_ = b;
                    return b;
                } else {
                    return (ByteString)ref;
                }
            }

            public Bfs.authorize_req_t.Builder setToken(String value) {
                if(value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 1;
                    this.token_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Bfs.authorize_req_t.Builder clearToken() {
                this.bitField0_ &= -2;
                this.token_ = Bfs.authorize_req_t.getDefaultInstance().getToken();
                this.onChanged();
                return this;
            }

            public Bfs.authorize_req_t.Builder setTokenBytes(ByteString value) {
                if(value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 1;
                    this.token_ = value;
                    this.onChanged();
                    return this;
                }
            }

        }
    }

    public interface error_rep_tOrBuilder extends MessageOrBuilder {
        boolean hasErrcode();

        int getErrcode();

        boolean hasErrmsg();

        String getErrmsg();

        ByteString getErrmsgBytes();
    }

    public static final class error_rep_t extends GeneratedMessage implements Bfs.error_rep_tOrBuilder {
        private static final long serialVersionUID = 0L;
        private int bitField0_;
        public static final int ERRCODE_FIELD_NUMBER = 1;
        private int errcode_;
        public static final int ERRMSG_FIELD_NUMBER = 2;
        private Object errmsg_;
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;
        public static Parser<error_rep_t> PARSER = new AbstractParser<error_rep_t>() {
            public Bfs.error_rep_t parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new Bfs.error_rep_t(input, extensionRegistry);
            }
        };
        private static final error_rep_t defaultInstance = new error_rep_t(true);
        private final UnknownFieldSet unknownFields;

        private error_rep_t(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private error_rep_t(boolean noInit) {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static Bfs.error_rep_t getDefaultInstance() {
            return defaultInstance;
        }

        public Bfs.error_rep_t getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private error_rep_t(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;

            while(!done) {
                try {
                    try {
                        int tag = input.readTag();
                        switch(tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                this.bitField0_ |= 1;
                                this.errcode_ = input.readInt32();
                                break;
                            case 18:
                                this.bitField0_ |= 2;
                                this.errmsg_ = input.readBytes();
                                break;
                            default:
                                if(!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e) {
                        throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
                    }
                } catch (Throwable e) {
                    this.unknownFields = unknownFields.build();
                    this.makeExtensionsImmutable();
                    throw e;
                }
            }

            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return Bfs.internal_static_io_bravitra_bfs_protocol_error_rep_t_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return Bfs.internal_static_io_bravitra_bfs_protocol_error_rep_t_fieldAccessorTable.ensureFieldAccessorsInitialized(Bfs.error_rep_t.class, Bfs.error_rep_t.Builder.class);
        }

        public Parser<Bfs.error_rep_t> getParserForType() {
            return PARSER;
        }

        public boolean hasErrcode() {
            return (this.bitField0_ & 1) == 1;
        }

        public int getErrcode() {
            return this.errcode_;
        }

        public boolean hasErrmsg() {
            return (this.bitField0_ & 2) == 2;
        }

        public String getErrmsg() {
            Object ref = this.errmsg_;
            if(ref instanceof String) {
                return (String)ref;
            } else {
                ByteString bs = (ByteString)ref;
                String s = bs.toStringUtf8();
                if(bs.isValidUtf8()) {
                    this.errmsg_ = s;
                }

                return s;
            }
        }

        public ByteString getErrmsgBytes() {
            Object ref = this.errmsg_;
            if(ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String)ref);
                this.errmsg_ = b;
                return b;
            } else {
                return (ByteString)ref;
            }
        }

        private void initFields() {
            this.errcode_ = 0;
            this.errmsg_ = "";
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if(isInitialized != -1) {
                return isInitialized == 1;
            } else if(!this.hasErrcode()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            this.getSerializedSize();
            if((this.bitField0_ & 1) == 1) {
                output.writeInt32(1, this.errcode_);
            }

            if((this.bitField0_ & 2) == 2) {
                output.writeBytes(2, this.getErrmsgBytes());
            }

            this.getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if(size != -1) {
                return size;
            } else {
                size = 0;
                if((this.bitField0_ & 1) == 1) {
                    size += CodedOutputStream.computeInt32Size(1, this.errcode_);
                }

                if((this.bitField0_ & 2) == 2) {
                    size += CodedOutputStream.computeBytesSize(2, this.getErrmsgBytes());
                }

                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static Bfs.error_rep_t parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Bfs.error_rep_t parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Bfs.error_rep_t parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Bfs.error_rep_t parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Bfs.error_rep_t parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Bfs.error_rep_t parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Bfs.error_rep_t parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static Bfs.error_rep_t parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static Bfs.error_rep_t parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Bfs.error_rep_t parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Bfs.error_rep_t.Builder newBuilder() {
            return Bfs.error_rep_t.Builder.create();
        }

        public Bfs.error_rep_t.Builder newBuilderForType() {
            return newBuilder();
        }

        public static Bfs.error_rep_t.Builder newBuilder(Bfs.error_rep_t prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Bfs.error_rep_t.Builder toBuilder() {
            return newBuilder(this);
        }

        protected Bfs.error_rep_t.Builder newBuilderForType(BuilderParent parent) {
            Bfs.error_rep_t.Builder builder = new Bfs.error_rep_t.Builder(parent);
            return builder;
        }

        static {
            defaultInstance.initFields();
        }

        public static final class Builder extends GeneratedMessage.Builder<Bfs.error_rep_t.Builder> implements Bfs.error_rep_tOrBuilder {
            private int bitField0_;
            private int errcode_;
            private Object errmsg_;

            public static final Descriptors.Descriptor getDescriptor() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_error_rep_t_descriptor;
            }

            protected FieldAccessorTable internalGetFieldAccessorTable() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_error_rep_t_fieldAccessorTable.ensureFieldAccessorsInitialized(Bfs.error_rep_t.class, Bfs.error_rep_t.Builder.class);
            }

            private Builder() {
                this.errmsg_ = "";
                this.maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent parent) {
                super(parent);
                this.errmsg_ = "";
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if(Bfs.error_rep_t.alwaysUseFieldBuilders) {
                }

            }

            private static Bfs.error_rep_t.Builder create() {
                return new Bfs.error_rep_t.Builder();
            }

            public Bfs.error_rep_t.Builder clear() {
                super.clear();
                this.errcode_ = 0;
                this.bitField0_ &= -2;
                this.errmsg_ = "";
                this.bitField0_ &= -3;
                return this;
            }

            public Bfs.error_rep_t.Builder clone() {
                return create().mergeFrom(this.buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_error_rep_t_descriptor;
            }

            public Bfs.error_rep_t getDefaultInstanceForType() {
                return Bfs.error_rep_t.getDefaultInstance();
            }

            public Bfs.error_rep_t build() {
                Bfs.error_rep_t result = this.buildPartial();
                if(!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public Bfs.error_rep_t buildPartial() {
                Bfs.error_rep_t result = new Bfs.error_rep_t(this);
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if((from_bitField0_ & 1) == 1) {
                    to_bitField0_ |= 1;
                }

                result.errcode_ = this.errcode_;
                if((from_bitField0_ & 2) == 2) {
                    to_bitField0_ |= 2;
                }

                result.errmsg_ = this.errmsg_;
                result.bitField0_ = to_bitField0_;
                this.onBuilt();
                return result;
            }

            public Bfs.error_rep_t.Builder mergeFrom(Message other) {
                return other instanceof Bfs.error_rep_t?this.mergeFrom((Bfs.error_rep_t)other):super.mergeFrom(other);
            }

            public Bfs.error_rep_t.Builder mergeFrom(Bfs.error_rep_t other) {
                if(other != Bfs.error_rep_t.getDefaultInstance()) {
                    if(other.hasErrcode()) {
                        this.setErrcode(other.getErrcode());
                    }

                    if(other.hasErrmsg()) {
                        this.bitField0_ |= 2;
                        this.errmsg_ = other.errmsg_;
                        this.onChanged();
                    }

                    this.mergeUnknownFields(other.getUnknownFields());
                }

                return this;
            }

            public final boolean isInitialized() {
                return this.hasErrcode();
            }

            public Bfs.error_rep_t.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                Bfs.error_rep_t parsedMessage = null;
                try {
                    parsedMessage = Bfs.error_rep_t.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Bfs.error_rep_t)e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if(parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }

                return this;
            }

            public boolean hasErrcode() {
                return (this.bitField0_ & 1) == 1;
            }

            public int getErrcode() {
                return this.errcode_;
            }

            public Bfs.error_rep_t.Builder setErrcode(int value) {
                this.bitField0_ |= 1;
                this.errcode_ = value;
                this.onChanged();
                return this;
            }

            public Bfs.error_rep_t.Builder clearErrcode() {
                this.bitField0_ &= -2;
                this.errcode_ = 0;
                this.onChanged();
                return this;
            }

            public boolean hasErrmsg() {
                return (this.bitField0_ & 2) == 2;
            }

            public String getErrmsg() {
                Object ref = this.errmsg_;
                if(!(ref instanceof String)) {
                    ByteString bs = (ByteString)ref;
                    String s = bs.toStringUtf8();
                    this.errmsg_ = s;
                    return s;
                } else {
                    return (String)ref;
                }
            }

            public ByteString getErrmsgBytes() {
                Object ref = this.errmsg_;
                if(ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String)ref);
                    this.errmsg_ = b;
                    return b;
                } else {
                    return (ByteString)ref;
                }
            }

            public Bfs.error_rep_t.Builder setErrmsg(String value) {
                if(value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 2;
                    this.errmsg_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Bfs.error_rep_t.Builder clearErrmsg() {
                this.bitField0_ &= -3;
                this.errmsg_ = Bfs.error_rep_t.getDefaultInstance().getErrmsg();
                this.onChanged();
                return this;
            }

            public Bfs.error_rep_t.Builder setErrmsgBytes(ByteString value) {
                if(value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 2;
                    this.errmsg_ = value;
                    this.onChanged();
                    return this;
                }
            }

        }
    }

    public interface ok_rep_tOrBuilder extends MessageOrBuilder {
    }

    public static final class ok_rep_t extends GeneratedMessage implements Bfs.ok_rep_tOrBuilder {
        private static final long serialVersionUID = 0L;
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;
        public static Parser<ok_rep_t> PARSER = new AbstractParser<ok_rep_t>() {
            public Bfs.ok_rep_t parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new Bfs.ok_rep_t(input, extensionRegistry);
            }
        };
        private static final ok_rep_t defaultInstance = new ok_rep_t(true);
        private final UnknownFieldSet unknownFields;

        private ok_rep_t(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private ok_rep_t(boolean noInit) {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static Bfs.ok_rep_t getDefaultInstance() {
            return defaultInstance;
        }

        public Bfs.ok_rep_t getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private ok_rep_t(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;

            while(!done) {
                try {
                    try {
                        int tag = input.readTag();
                        switch(tag) {
                            case 0:
                                done = true;
                                break;
                            default:
                                if(!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e) {
                        throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
                    }
                } catch (Throwable e) {
                    this.unknownFields = unknownFields.build();
                    this.makeExtensionsImmutable();
                    throw e;
                }
            }

            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return Bfs.internal_static_io_bravitra_bfs_protocol_ok_rep_t_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return Bfs.internal_static_io_bravitra_bfs_protocol_ok_rep_t_fieldAccessorTable.ensureFieldAccessorsInitialized(Bfs.ok_rep_t.class, Bfs.ok_rep_t.Builder.class);
        }

        public Parser<Bfs.ok_rep_t> getParserForType() {
            return PARSER;
        }

        private void initFields() {
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if(isInitialized != -1) {
                return isInitialized == 1;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            this.getSerializedSize();
            this.getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if(size != -1) {
                return size;
            } else {
                size = 0;
                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static Bfs.ok_rep_t parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Bfs.ok_rep_t parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Bfs.ok_rep_t parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Bfs.ok_rep_t parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Bfs.ok_rep_t parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Bfs.ok_rep_t parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Bfs.ok_rep_t parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static Bfs.ok_rep_t parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static Bfs.ok_rep_t parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Bfs.ok_rep_t parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Bfs.ok_rep_t.Builder newBuilder() {
            return Bfs.ok_rep_t.Builder.create();
        }

        public Bfs.ok_rep_t.Builder newBuilderForType() {
            return newBuilder();
        }

        public static Bfs.ok_rep_t.Builder newBuilder(Bfs.ok_rep_t prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Bfs.ok_rep_t.Builder toBuilder() {
            return newBuilder(this);
        }

        protected Bfs.ok_rep_t.Builder newBuilderForType(BuilderParent parent) {
            Bfs.ok_rep_t.Builder builder = new Bfs.ok_rep_t.Builder(parent);
            return builder;
        }

        static {
            defaultInstance.initFields();
        }

        public static final class Builder extends GeneratedMessage.Builder<Bfs.ok_rep_t.Builder> implements Bfs.ok_rep_tOrBuilder {
            public static final Descriptors.Descriptor getDescriptor() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_ok_rep_t_descriptor;
            }

            protected FieldAccessorTable internalGetFieldAccessorTable() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_ok_rep_t_fieldAccessorTable.ensureFieldAccessorsInitialized(Bfs.ok_rep_t.class, Bfs.ok_rep_t.Builder.class);
            }

            private Builder() {
                this.maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent parent) {
                super(parent);
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if(Bfs.ok_rep_t.alwaysUseFieldBuilders) {
                }

            }

            private static Bfs.ok_rep_t.Builder create() {
                return new Bfs.ok_rep_t.Builder();
            }

            public Bfs.ok_rep_t.Builder clear() {
                super.clear();
                return this;
            }

            public Bfs.ok_rep_t.Builder clone() {
                return create().mergeFrom(this.buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return Bfs.internal_static_io_bravitra_bfs_protocol_ok_rep_t_descriptor;
            }

            public Bfs.ok_rep_t getDefaultInstanceForType() {
                return Bfs.ok_rep_t.getDefaultInstance();
            }

            public Bfs.ok_rep_t build() {
                Bfs.ok_rep_t result = this.buildPartial();
                if(!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public Bfs.ok_rep_t buildPartial() {
                Bfs.ok_rep_t result = new Bfs.ok_rep_t(this);
                this.onBuilt();
                return result;
            }

            public Bfs.ok_rep_t.Builder mergeFrom(Message other) {
                return other instanceof Bfs.ok_rep_t?this.mergeFrom((Bfs.ok_rep_t)other):super.mergeFrom(other);
            }

            public Bfs.ok_rep_t.Builder mergeFrom(Bfs.ok_rep_t other) {
                if(other != Bfs.ok_rep_t.getDefaultInstance()) {
                    this.mergeUnknownFields(other.getUnknownFields());
                }

                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            public Bfs.ok_rep_t.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                Bfs.ok_rep_t parsedMessage = null;
                try {
                    parsedMessage = Bfs.ok_rep_t.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Bfs.ok_rep_t)e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if(parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }

                return this;
            }

        }
    }

    public static enum check_sum_type_t implements ProtocolMessageEnum {
        BFS_CHECK_SUM_MD5(0, 1);

        public static final int BFS_CHECK_SUM_MD5_VALUE = 1;
        private static Internal.EnumLiteMap<Bfs.check_sum_type_t> internalValueMap = new Internal.EnumLiteMap<Bfs.check_sum_type_t>() {
            public Bfs.check_sum_type_t findValueByNumber(int number) {
                return Bfs.check_sum_type_t.valueOf(number);
            }
        };
        private final int value;
        private final int index;
        private static final Bfs.check_sum_type_t[] VALUES = values();

        public final int getNumber() {
            return this.value;
        }

        public static Bfs.check_sum_type_t valueOf(int value) {
            switch(value) {
                case 1:
                    return BFS_CHECK_SUM_MD5;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<Bfs.check_sum_type_t> internalGetValueMap() {
            return internalValueMap;
        }

        public final Descriptors.EnumValueDescriptor getValueDescriptor() {
            return getDescriptor().getValues().get(this.index);
        }

        public final Descriptors.EnumDescriptor getDescriptorForType() {
            return getDescriptor();
        }

        public static final Descriptors.EnumDescriptor getDescriptor() {
            return Bfs.getDescriptor().getEnumTypes().get(0);
        }

        public static Bfs.check_sum_type_t valueOf(Descriptors.EnumValueDescriptor desc) {
            if(desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            } else {
                return VALUES[desc.getIndex()];
            }
        }

        private check_sum_type_t(int index, int value) {
            this.index = index;
            this.value = value;
        }

    }

    public static enum req_type_t implements ProtocolMessageEnum {
        AUTHORIZE_REQ(0, 0),
        NEW_FILE_REQ(1, 1),
        NEW_CHUNK_REQ(2, 2);

        public static final int AUTHORIZE_REQ_VALUE = 0;
        public static final int NEW_FILE_REQ_VALUE = 1;
        public static final int NEW_CHUNK_REQ_VALUE = 2;
        private static Internal.EnumLiteMap<Bfs.req_type_t> internalValueMap = new Internal.EnumLiteMap<Bfs.req_type_t>() {
            public Bfs.req_type_t findValueByNumber(int number) {
                return Bfs.req_type_t.valueOf(number);
            }
        };
        private final int value;
        private final int index;
        private static final Bfs.req_type_t[] VALUES = values();

        public final int getNumber() {
            return this.value;
        }

        public static Bfs.req_type_t valueOf(int value) {
            switch(value) {
                case 0:
                    return AUTHORIZE_REQ;
                case 1:
                    return NEW_FILE_REQ;
                case 2:
                    return NEW_CHUNK_REQ;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<Bfs.req_type_t> internalGetValueMap() {
            return internalValueMap;
        }

        public final Descriptors.EnumValueDescriptor getValueDescriptor() {
            return getDescriptor().getValues().get(this.index);
        }

        public final Descriptors.EnumDescriptor getDescriptorForType() {
            return getDescriptor();
        }

        public static final Descriptors.EnumDescriptor getDescriptor() {
            return Bfs.getDescriptor().getEnumTypes().get(1);
        }

        public static Bfs.req_type_t valueOf(Descriptors.EnumValueDescriptor desc) {
            if(desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            } else {
                return VALUES[desc.getIndex()];
            }
        }

        private req_type_t(int index, int value) {
            this.index = index;
            this.value = value;
        }

    }

    public static enum rep_type_t implements ProtocolMessageEnum {
        OK_REP(0, 0),
        ERROR_REP(1, 1),
        NEW_FILE_REP(2, 2),
        NEW_CHUNK_REP(3, 3);

        public static final int OK_REP_VALUE = 0;
        public static final int ERROR_REP_VALUE = 1;
        public static final int NEW_FILE_REP_VALUE = 2;
        public static final int NEW_CHUNK_REP_VALUE = 3;
        private static Internal.EnumLiteMap<Bfs.rep_type_t> internalValueMap = new Internal.EnumLiteMap<Bfs.rep_type_t>() {
            public Bfs.rep_type_t findValueByNumber(int number) {
                return Bfs.rep_type_t.valueOf(number);
            }
        };
        private final int value;
        private final int index;
        private static final Bfs.rep_type_t[] VALUES = values();

        public final int getNumber() {
            return this.value;
        }

        public static Bfs.rep_type_t valueOf(int value) {
            switch(value) {
                case 0:
                    return OK_REP;
                case 1:
                    return ERROR_REP;
                case 2:
                    return NEW_FILE_REP;
                case 3:
                    return NEW_CHUNK_REP;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<Bfs.rep_type_t> internalGetValueMap() {
            return internalValueMap;
        }

        public final Descriptors.EnumValueDescriptor getValueDescriptor() {
            return getDescriptor().getValues().get(this.index);
        }

        public final Descriptors.EnumDescriptor getDescriptorForType() {
            return getDescriptor();
        }

        public static final Descriptors.EnumDescriptor getDescriptor() {
            return Bfs.getDescriptor().getEnumTypes().get(2);
        }

        public static Bfs.rep_type_t valueOf(Descriptors.EnumValueDescriptor desc) {
            if(desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            } else {
                return VALUES[desc.getIndex()];
            }
        }

        private rep_type_t(int index, int value) {
            this.index = index;
            this.value = value;
        }

    }
}
