/*
 * Stand-in for the Google Cloud servers (see README "stubs/"): a local gRPC server implementing
 * Speech v1 StreamingRecognize (words from the loudness of the audio, interim results, a final one
 * at a pause) and Translate v3 TranslateText (text tagged with its target code), reached through
 * HostProxy under speech.googleapis.com and translate.googleapis.com, and an OAuth token endpoint
 * for the service account's token_uri. Requests without the issued bearer token are refused.
 */
package standin;

import com.google.cloud.speech.v1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.google.cloud.translate.v3.TranslateTextRequest;
import com.google.cloud.translate.v3.TranslateTextResponse;
import com.google.cloud.translate.v3.Translation;

import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public final class GoogleStandIn {
    public final MockWebServer tokens = new MockWebServer();
    public final Server grpc;
    private final String token = UUID.randomUUID().toString();
    /** Audio one stream may carry (16 kHz, 16-bit) before it is ended with OUT_OF_RANGE (11). */
    public static volatile long streamLimitMillis = 305_000;
    /** Streaming recognitions opened so far. */
    public static final java.util.concurrent.atomic.AtomicInteger streams = new java.util.concurrent.atomic.AtomicInteger();

    public GoogleStandIn() throws IOException {
        tokens.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                String body = request.getBody().readUtf8();
                // Any form body containing "assertion=" gets the token in this stub, which never
                // checks the signed JWT assertion or the grant type, unlike the real Google OAuth
                // token endpoint, which verifies them.
                return body.contains("assertion=")
                        ? new MockResponse().setBody("{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}")
                        : new MockResponse().setResponseCode(400).setBody("{\"error\":\"invalid_grant\"}");
            }
        });
        tokens.start();
        String[] hosts = {"speech.googleapis.com", "translate.googleapis.com"};
        ServerServiceDefinition translate = ServerServiceDefinition.builder("google.cloud.translation.v3.TranslationService")
                .addMethod(method(MethodDescriptor.MethodType.UNARY, "google.cloud.translation.v3.TranslationService/TranslateText",
                        TranslateTextRequest.getDefaultInstance(), TranslateTextResponse.getDefaultInstance()),
                        ServerCalls.asyncUnaryCall(GoogleStandIn::translate)).build();
        ServerServiceDefinition speech = ServerServiceDefinition.builder("google.cloud.speech.v1.Speech")
                .addMethod(method(MethodDescriptor.MethodType.BIDI_STREAMING, "google.cloud.speech.v1.Speech/StreamingRecognize",
                        StreamingRecognizeRequest.getDefaultInstance(), StreamingRecognizeResponse.getDefaultInstance()),
                        ServerCalls.asyncBidiStreamingCall(Recognition::new)).build();
        ServerInterceptor bearer = new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
                if (!("Bearer " + token).equals(headers.get(Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER)))) {
                    call.close(Status.UNAUTHENTICATED.withDescription("no valid token"), new Metadata());
                    return new ServerCall.Listener<Q>() { };
                }
                return Contexts.interceptCall(io.grpc.Context.current(), call, headers, next);
            }
        };
        grpc = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
                .sslContext(GrpcSslContexts.configure(SslContextBuilder.forServer(HostProxy.serverCertificates(hosts).keyManager())).build())
                .addService(ServerInterceptors.intercept(translate, bearer))
                .addService(ServerInterceptors.intercept(speech, bearer))
                .build().start();
        for (String host : hosts) {
            HostProxy.route(host, grpc.getPort());
        }
    }

    public String tokenUri() {
        return tokens.url("/token").toString();
    }

    private static <Q extends com.google.protobuf.Message, R extends com.google.protobuf.Message> MethodDescriptor<Q, R> method(
            MethodDescriptor.MethodType type, String name, Q request, R response) {
        return MethodDescriptor.<Q, R>newBuilder().setType(type).setFullMethodName(name)
                .setRequestMarshaller(ProtoUtils.marshaller(request)).setResponseMarshaller(ProtoUtils.marshaller(response)).build();
    }

    private static void translate(TranslateTextRequest request, StreamObserver<TranslateTextResponse> reply) {
        TranslateTextResponse.Builder response = TranslateTextResponse.newBuilder();
        for (String content : request.getContentsList()) {
            // The text is only tagged with the target code, and the request's source language,
            // model and MIME type are ignored; Cloud Translation returns the translated text.
            response.addTranslations(Translation.newBuilder().setTranslatedText("[" + request.getTargetLanguageCode() + "] " + content));
        }
        reply.onNext(response.build());
        reply.onCompleted();
    }

    /** One streaming recognition: the config first, then audio; a pause after speech ends a sentence. */
    private static final class Recognition implements StreamObserver<StreamingRecognizeRequest> {
        private final StreamObserver<StreamingRecognizeResponse> reply;
        private final StringBuilder text = new StringBuilder();
        private long audioBytes;
        private boolean ended;

        Recognition(StreamObserver<StreamingRecognizeResponse> reply) {
            this.reply = reply;
            streams.incrementAndGet();
        }

        @Override
        public void onNext(StreamingRecognizeRequest request) {
            audioBytes += request.getAudioContent().size();
            if (ended) {
                return;
            } else if (audioBytes > streamLimitMillis * 32) {
                ended = true;
                reply.onNext(StreamingRecognizeResponse.newBuilder().setError(com.google.rpc.Status.newBuilder()
                        .setCode(Status.Code.OUT_OF_RANGE.value()).setMessage("stream duration limit")).build());
                reply.onCompleted();
            } else if (!request.hasStreamingConfig()) {
                String word = IflytekStandIn.word(request.getAudioContent().toByteArray());
                if (word != null) {
                    text.append(text.length() == 0 ? "" : " ").append(word);
                }
                if (word != null || text.length() > 0) {
                    // Interim results are sent even when the streaming config leaves
                    // interim_results off, unlike Cloud Speech, which then sends only final
                    // results.
                    reply.onNext(StreamingRecognizeResponse.newBuilder().addResults(StreamingRecognitionResult.newBuilder()
                            .setIsFinal(word == null).addAlternatives(SpeechRecognitionAlternative.newBuilder().setTranscript(text.toString()))).build());
                }
                if (word == null) {
                    text.setLength(0);
                }
            }
        }

        @Override
        public void onError(Throwable t) {
        }

        /** The client's half-close: a last response with the audio billed and no results, then the end. */
        @Override
        public void onCompleted() {
            if (!ended) {
                reply.onNext(StreamingRecognizeResponse.newBuilder().setTotalBilledTime(
                        com.google.protobuf.Duration.newBuilder().setSeconds(audioBytes / 32000)).build());
                reply.onCompleted();
            }
        }
    }
}
