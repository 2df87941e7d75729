package app.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.LoudnessCodecController;
import android.media.MediaCodec;
import android.os.Handler;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import b1.SeekableTrack;
import d.AudioProcessor;
import d.ProcessorConfig;
import e0.ExtractorInput;
import e0.ExtractorOutput;
import e0.ExtractorProvider;
import e0.TrackOutput;
import f.ArtworkDelivery;
import f.LooperProvider;
import f.PlaybackClock;
import j.DeviceHost;
import j.DeviceIdListener;
import j.HandlerExecutor;
import j.SessionCounter;
import j.SessionRegistry;
import k.SessionKey;
import l.StreamEventCallback;
import l.StreamEventSource;
import l.TerminalProcessor;
import l1.CueTrack;
import l1.TrackBinding;
import v.ParserException;
import z.ResourceKey;

/**
 * Three untyped slots whose meaning depends on type. Each constructor fixes type and fills the
 * slots for one use, and every method casts them to that use's layout, so calling a method meant
 * for another type can fail with a ClassCastException.
 */
public final class StreamState implements SeekableTrack, CueTrack {
    public final int type;
    public Object primary;
    public Object secondary;
    public Object tertiary;

    /**
     * Type 1 (from create) stores the server, username and password, in that order.
     */
    public StreamState(Serializable first, Serializable second, Serializable third, int type) {
        this.type = type;
        this.primary = first;
        this.secondary = second;
        this.tertiary = third;
    }

    /**
     * Type 12 builds the segment list in primary, then puts into secondary the smallest size
     * within the symbol's range whose bit count fits.
     */
    public StreamState(z1.EncodeOptions options, y1.SymbolSize symbol, z1.EncodeNode node) {
        this.type = 12;
        this.tertiary = options;
        this.primary = new ArrayList();
        z1.EncodeNode current = node;
        int encodedLength = 0;
        boolean containsECI = false;
        // Each segment is inserted at index 0, so the list ends up in the reverse of the walk
        // order. A run of nodes with the same mode collapses into one segment whose length is the
        // sum of their spans.
        while (current != null) {
            int currentValue = current.value;
            encodedLength += current.span;
            z1.EncodeNode next = current.next;
            y1.EncodingMode mode = current.mode;
            // An ECI segment is needed where the character set changes
            boolean needsECI = (mode == y1.EncodingMode.BYTE && next == null && currentValue != 0)
                    || (next != null && currentValue != next.value);
            if (needsECI) {
                containsECI = true;
            }
            if (next == null || next.mode != mode || needsECI) {
                ((ArrayList) this.primary).add(0, new z1.ModeSegment(this, mode, current.extra, currentValue, encodedLength));
                encodedLength = 0;
            }
            // The ECI segment is inserted after its data segment, which puts it in front of that
            // segment in the list.
            if (needsECI) {
                ((ArrayList) this.primary).add(0, new z1.ModeSegment(this, y1.EncodingMode.ECI, current.extra, current.value, 0));
            }
            current = next;
        }
        int shape = options.shape;
        // With FNC1, a leading ECI is forced whenever any ECI occurs. The FNC1 marker then goes
        // directly after a leading ECI, or first otherwise.
        if (options.fnc1) {
            ArrayList<z1.ModeSegment> list = (ArrayList) this.primary;
            z1.ModeSegment first = list.get(0);
            if (first != null && first.mode != y1.EncodingMode.ECI && containsECI) {
                ((ArrayList) this.primary).add(0, new z1.ModeSegment(this, y1.EncodingMode.ECI, 0, 0, 0));
            }
            ((ArrayList) this.primary).add(list.get(0).mode == y1.EncodingMode.ECI ? 1 : 0, new z1.ModeSegment(this, y1.EncodingMode.FNC1_FIRST_POSITION, 0, 0, 0));
        }

        int symbolIndex = symbol.number;
        // For example, symbol 15 gives category 2. The classifier's index then selects one of the
        // ranges 1–9, 10–26 or 27–40.
        int sizeCategory = symbolIndex <= 9 ? 1 : symbolIndex <= 26 ? 2 : 3;
        int categoryIndex = o1.SizeClassifier.classify(sizeCategory);
        int symbolBegin, symbolEnd;
        if (categoryIndex != 0) {
            if (categoryIndex != 1) {
                symbolBegin = 27;
                symbolEnd = 40;
            } else {
                symbolBegin = 10;
                symbolEnd = 26;
            }
        } else {
            symbolBegin = 1;
            symbolEnd = 9;
        }

        int i = symbolIndex;
        int bitLength = this.computeBitLength(symbol);
        // The bit length is computed once for the starting symbol and reused for every candidate.
        // The size grows until one fits, then shrinks while the next smaller one still fits, never
        // leaving the range. If none fits, symbolEnd is kept.
        while (i < symbolEnd && !z1.BitCounter.fits(bitLength, y1.SymbolSize.fromIndex(i), shape)) {
            i++;
        }
        while (i > symbolBegin && z1.BitCounter.fits(bitLength, y1.SymbolSize.fromIndex(i - 1), shape)) {
            i--;
        }
        this.secondary = y1.SymbolSize.fromIndex(i);
    }

    /**
     * Each segment costs 4 bits plus mode.countBits(symbol), plus data bits chosen by the mode's
     * ordinal, so reordering EncodingMode changes the result.
     */
    public int computeBitLength(y1.SymbolSize symbol) {
        int dataBits = 0;
        for (z1.ModeSegment segment : (List<z1.ModeSegment>) this.primary) {
            int count = segment.count;
            y1.EncodingMode mode = segment.mode;
            int modeBits = mode.countBits(symbol) + 4;
            // Segment cost depends on the mode's ordinal
            switch (mode.ordinal()) {
                // Ordinal 1 packs three characters into 10 bits, with 4 or 7 bits for a remainder:
                // 7 characters cost 20 + 4 = 24 bits.
                case 1:
                    modeBits += 10 * (count / 3);
                    int remainder = count % 3;
                    if (remainder == 1) {
                        modeBits += 4;
                    } else if (remainder == 2) {
                        modeBits += 7;
                    }
                    break;
                // Ordinal 2 packs pairs into 11 bits and a lone last character into 6: 5
                // characters cost 22 + 6 = 28 bits.
                case 2:
                    modeBits += 11 * (count / 2);
                    if (count % 2 == 1) {
                        modeBits += 6;
                    }
                    break;
                // Ordinal 4 counts bytes rather than characters, ordinal 6 costs 13 bits each and
                // ordinal 5 adds a flat 8. Any other ordinal pays only the header.
                case 4:
                    modeBits += 8 * segment.byteLength();
                    break;
                case 6:
                    modeBits += 13 * count;
                    break;
                case 5:
                    modeBits += 8;
                    break;
            }
            dataBits += modeBits;
        }
        return dataBits;
    }

    /**
     * Type 5. All fields are set before registering, because the callback holds this and can run
     * as soon as it is registered.
     */
    public StreamState(StreamEventSource manager) {
        this.type = 5;
        this.tertiary = manager;
        this.primary = LooperProvider.createHandler(null);
        this.secondary = new StreamEventCallback(this);
        manager.manager.registerStreamEventCallback(new HandlerExecutor(1, (Handler) this.primary), (StreamEventCallback) this.secondary);
    }

    /**
     * Type 3. The context is held weakly, so primary.get() can return null once the context is
     * collected.
     */
    public StreamState(DeviceHost provider, Context cb) {
        this.type = 3;
        this.tertiary = provider;
        this.primary = new WeakReference(cb);
        this.secondary = new DeviceIdListener(this);
        cb.registerDeviceIdChangeListener(new HandlerExecutor(0, provider.factory.create(provider.key, null)), (DeviceIdListener) this.secondary);
    }

    /**
     * Type 10 holds the codec set used by the loudness methods. Every other type gets a
     * ValueHolder starting at -1.
     */
    public StreamState(int type) {
        this.type = type;
        switch (type) {
            case 10:
                this.secondary = s.DirectExecutor.INSTANCE;
                this.primary = new HashSet();
                return;
            default:
                ValueHolder holder = new ValueHolder(0);
                holder.value = -1L;
                this.primary = holder;
                return;
        }
    }

    /**
     * Type 11. Secondary holds the chosen extractor and tertiary the current input, both filled by
     * extract.
     */
    public StreamState(ExtractorProvider provider) {
        this.type = 11;
        this.primary = provider;
    }

    /**
     * Type 2. Primary maps each ResourceKey to its SessionKey for release.
     */
    public StreamState(SessionRegistry registry, SessionKey key) {
        this.type = 2;
        this.tertiary = registry;
        this.primary = new HashMap();
        this.secondary = key;
    }

    /**
     * Type 9. Tertiary buffers the one line read ahead by hasNextLine, and pushed-back lines are
     * served before the reader.
     */
    public StreamState(ArrayDeque pushbackLines, BufferedReader reader) {
        this.type = 9;
        this.secondary = pushbackLines;
        this.primary = reader;
    }

    /**
     * Type 6. Primary holds the caller's processors, then the terminal processor, then the config.
     * With 3 processors the array has 5 entries, with the terminal processor at 3 and the config
     * at 4.
     */
    public StreamState(AudioProcessor[] audioProcessors) {
        this.type = 6;
        TerminalProcessor terminalProcessor = new TerminalProcessor();
        this.secondary = terminalProcessor;
        ProcessorConfig processorConfig = new ProcessorConfig();
        processorConfig.speed = 1.0f;
        processorConfig.pitch = 1.0f;
        d.TimeRange timeRange = d.TimeRange.EMPTY;
        processorConfig.rangeA = timeRange;
        processorConfig.rangeB = timeRange;
        processorConfig.rangeC = timeRange;
        processorConfig.rangeD = timeRange;
        processorConfig.defaultProcessor = d.AudioProcessor.NOT_SET;
        processorConfig.activeProcessor = d.AudioProcessor.NOT_SET;
        processorConfig.channelIndex = -1;
        this.tertiary = processorConfig;
        this.primary = new AudioProcessor[audioProcessors.length + 2];
        System.arraycopy(audioProcessors, 0, this.primary, 0, audioProcessors.length);
        ((AudioProcessor[]) this.primary)[audioProcessors.length] = terminalProcessor;
        ((AudioProcessor[]) this.primary)[audioProcessors.length + 1] = processorConfig;
    }

    /**
     * Type 7. The argument becomes the sample MIME type inside an MPEG-TS container format.
     */
    public StreamState(String language) {
        this.type = 7;
        c.MediaFormatBuilder builder = new c.MediaFormatBuilder();
        builder.containerMimeType = c.MimeTypes.normalize("video/mp2t");
        builder.sampleMimeType = c.MimeTypes.normalize(language);
        this.primary = new c.MediaFormat(builder);
    }

    /**
     * Type 4. Secondary holds each cue's start and end at 2i and 2i+1, and tertiary holds every
     * start and end time sorted, so 3 cues give 6 sample times. The cue list is copied, so later
     * changes to cues are not seen.
     */
    public StreamState(ArrayList cues) {
        this.type = 4;
        this.primary = Collections.unmodifiableList(new ArrayList(cues));
        this.secondary = new long[cues.size() * 2];
        for (int i = 0; i < cues.size(); i++) {
            k1.TimedCue cue = (k1.TimedCue) cues.get(i);
            ((long[]) this.secondary)[i * 2] = cue.startTimeUs;
            ((long[]) this.secondary)[(i * 2) + 1] = cue.endTimeUs;
        }
        this.tertiary = Arrays.copyOf((long[]) this.secondary, ((long[]) this.secondary).length);
        Arrays.sort((long[]) this.tertiary);
    }

    /**
     * A cue is active when start <= j < end. Cues whose line equals -Float.MAX_VALUE go after the
     * others in comparator order, each rebuilt with -1 - i, so the first gets -1 and the second
     * -2.
     */
    @Override
    public List getCues(long j) {
        ArrayList normalCues = new ArrayList();
        ArrayList floatingCues = new ArrayList();
        for (int i = 0; i < ((List) this.primary).size(); i++) {
            if (((long[]) this.secondary)[i * 2] <= j && j < ((long[]) this.secondary)[(i * 2) + 1]) {
                k1.TimedCue timedText = (k1.TimedCue) ((List) this.primary).get(i);
                if (timedText.cue.line == -3.4028235E38f) {
                    floatingCues.add(timedText);
                } else {
                    normalCues.add(timedText.cue);
                }
            }
        }

        Collections.sort(floatingCues, new SortComparator(7));
        for (int i = 0; i < floatingCues.size(); i++) {
            e.SubtitleCue cue = ((k1.TimedCue) floatingCues.get(i)).cue;
            normalCues.add(new e.SubtitleCue(cue.text, cue.textAlignment, cue.multiRowAlignment, cue.bitmap, -1 - i, 1, cue.lineAnchor, cue.linePosition, cue.positionAnchor, cue.textSizeType, cue.textSize, cue.position, cue.size, cue.isVertical, cue.windowColor, cue.anchorFlags, cue.shear, cue.shearType));
        }
        return normalCues;
    }

    @Override
    public String toString() {
        switch (this.type) {
            case 12:
                StringBuilder strs = new StringBuilder();
                z1.ModeSegment toEnc = null;
                for (z1.ModeSegment fromEnc : (List<z1.ModeSegment>) this.primary) {
                    if (toEnc != null) {
                        strs.append(",");
                    }
                    strs.append(fromEnc.toString());
                    toEnc = fromEnc;
                }
                return strs.toString();
            default:
                return super.toString();
        }
    }

    /**
     * Accepts a link to get.php or player_api.php in any case, with a query and no fragment. Only
     * username and password are read, and each must appear once with a value. Every failure,
     * including create's own messages, surfaces as the single generic message.
     */
    public static StreamState fromLink(String link) {
        String trimmed;
        try {
            trimmed = link == null ? "" : link.trim();
            if (!trimmed.contains("://")) {
                trimmed = "http://" + trimmed;
            }
            URI uri = new URI(trimmed);
            String path = uri.getRawPath();
            if (uri.getRawFragment() != null || path == null || (!path.matches("(?i).*/(get|player_api)\\.php")) || uri.getRawQuery() == null) {
                throw new IllegalArgumentException();
            }
            Map<String, String> values = new HashMap<>();
            for (String parameter : uri.getRawQuery().split("&")) {
                // The limit of 2 keeps any '=' inside the value. URLDecoder also turns '+' into a
                // space.
                String[] pair = parameter.split("=", 2);
                String key = URLDecoder.decode(pair[0], "UTF-8");
                if (!key.equals("username") && !key.equals("password")) continue;
                if (pair.length != 2 || values.containsKey(key)) {
                    throw new IllegalArgumentException();
                }
                values.put(key, URLDecoder.decode(pair[1], "UTF-8"));
            }
            // The server still ends in the .php path here, and normalizeServerUrl strips it.
            String server = uri.getScheme() + "://" + uri.getRawAuthority() + path;
            return create(normalizeServerUrl(server), values.get("username"), values.get("password"));
        } catch (Exception unused) {
            throw new IllegalArgumentException("Use an Xtream account link containing a server, username and password.");
        }
    }

    /**
     * The username is trimmed but the password is kept as given. Length limits are checked before
     * emptiness, and a missing value counts as empty.
     */
    public static StreamState create(String server, String username, String password) {
        username = username == null ? "" : username.trim();
        password = password == null ? "" : password;
        if (username.length() > 512 || password.length() > 1024) {
            throw new IllegalArgumentException("The login details are too long.");
        }
        if (username.isEmpty() || password.isEmpty()) {
            throw new IllegalArgumentException("Enter your username and password.");
        }
        return new StreamState(normalizeServerUrl(server), username, password, 1);
    }

    public static String normalizeServerUrl(String server) {
        String trimmed = server == null ? "" : server.trim();
        if (trimmed.length() > 2048) {
            throw new IllegalArgumentException("The server address is too long.");
        }
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Enter your server URL.");
        }
        if (!trimmed.contains("://")) {
            trimmed = "http://" + trimmed;
        }
        try {
            URI uri = new URI(trimmed);
            // getPort() is -1 when no port is given, so an absent port passes.
            if ((!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || uri.getPort() == 0 || uri.getPort() > 65535) {
                throw new IllegalArgumentException();
            }
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            path = path.replaceFirst("(?i)/(get|player_api)\\.php/?$", "").replaceAll("/+$", "");
            return uri.getScheme().toLowerCase(java.util.Locale.ROOT) + "://" + uri.getRawAuthority() + path + "/";
        } catch (Exception unused) {
            throw new IllegalArgumentException("Enter a valid HTTP or HTTPS server address, without login details.");
        }
    }

    public static void setupFocusBackground(BaseActivity2 context, TextView view) {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            ApiCompat.disableTextFocusHighlight(view);
        }
        // StateListDrawable uses the first matching state, so the focused entry must be added
        // before the empty-state fallback.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused}, ViewFactory.createSolidBackground(context, 12, -854277));
        GradientDrawable normal = ViewFactory.createSolidBackground(context, 12, -15062212);
        normal.setStroke(SceneArtwork.dpToPx(context, 1.0F), -11771532);
        background.addState(new int[0], normal);
        view.setBackground(background);
        view.setOnFocusChangeListener(new FocusChangeDispatcher(2, view));
    }

    /**
     * Counts the sorted start and end times, which is twice the cue count.
     */
    @Override
    public int getSampleCount() {
        return ((long[]) this.tertiary).length;
    }

    /**
     * The format is sent to the track here, so it precedes every sample.
     */
    @Override
    public void prepare(PlaybackClock clock, ExtractorOutput out, TrackBinding binding) {
        this.secondary = clock;
        binding.markStart();
        binding.markEnd();
        this.tertiary = out.track(binding.trackId, 5);
        ((TrackOutput) this.tertiary).format((c.MediaFormat) this.primary);
    }

    /**
     * getClass() throws if prepare has not stored a clock.
     */
    @Override
    public void writeSample(ArtworkDelivery startupDocument) {
        ((PlaybackClock) this.secondary).getClass();
        // The time is anchor plus offset, or the clock's current time when anchor is unset. The
        // value -9223372036854775807 (Long.MIN_VALUE + 1) means unknown.
        long currentTimeUs;
        PlaybackClock clock = (PlaybackClock) this.secondary;
        synchronized (clock) {
            currentTimeUs = clock.anchor;
            if (currentTimeUs != -9223372036854775807L) {
                currentTimeUs += clock.offset;
            } else {
                currentTimeUs = clock.currentTime();
            }
        }
        PlaybackClock clock2 = (PlaybackClock) this.secondary;
        long offsetUs;
        synchronized (clock2) {
            offsetUs = clock2.offset;
        }
        // The sample is dropped when either the time or the offset is unknown.
        if (currentTimeUs == -9223372036854775807L || offsetUs == -9223372036854775807L) {
            return;
        }
        // When the offset changes, a rebuilt format is sent before the sample, so the track sees
        // the new offset first.
        if (offsetUs != ((c.MediaFormat) this.primary).subsampleOffsetUs) {
            c.MediaFormatBuilder builder = ((c.MediaFormat) this.primary).buildUpon();
            builder.subsampleOffsetUs = offsetUs;
            this.primary = new c.MediaFormat(builder);
            ((TrackOutput) this.tertiary).format((c.MediaFormat) this.primary);
        }
        int size = startupDocument.size();
        ((TrackOutput) this.tertiary).sampleData(size, startupDocument);
        ((TrackOutput) this.tertiary).sampleMetadata(currentTimeUs, 1, size, 0, null);
    }

    /**
     * Primary holds one more literal piece than there are types. Piece i comes before placeholder
     * i, and the last piece ends the name. Types 1–4 insert prefix, timeMs, increment or
     * timeDiffMs through the format at the same index, and any other type inserts nothing. For
     * example, pieces "seg-" and ".ts" with type 3, format "%05d" and increment 7 give
     * "seg-00007.ts".
     */
    public String format(String prefix, long timeMs, int increment, long timeDiffMs) {
        ArrayList<String> strings = (ArrayList<String>) this.primary;
        ArrayList<String> formatStrings = (ArrayList<String>) this.tertiary;
        ArrayList<Integer> types = (ArrayList<Integer>) this.secondary;
        StringBuilder fileName = new StringBuilder();
        for (int i2 = 0; i2 < types.size(); i2++) {
            fileName.append(strings.get(i2));
            if (types.get(i2) == 1) {
                fileName.append(prefix);
            } else if (types.get(i2) == 2) {
                fileName.append(String.format(Locale.US, formatStrings.get(i2), timeMs));
            } else if (types.get(i2) == 3) {
                fileName.append(String.format(Locale.US, formatStrings.get(i2), increment));
            } else if (types.get(i2) == 4) {
                fileName.append(String.format(Locale.US, formatStrings.get(i2), timeDiffMs));
            }
        }
        return fileName.append(strings.get(types.size())).toString();
    }

    /**
     * Returns the current ExtractorInput position, or -1 before extract has run.
     */
    public long getLastTimestamp() {
        ExtractorInput inp = (ExtractorInput) this.tertiary;
        if (inp != null) {
            return inp.position;
        }
        return -1;
    }

    /**
     * Returns -1 when the search lands past the last sorted time.
     */
    @Override
    public int findSyncIndex(long time) {
        int potentialNextSyncSampleIndex = LooperProvider.binarySearch((long[]) this.tertiary, time, false);
        if (potentialNextSyncSampleIndex >= ((long[]) this.tertiary).length) {
            return -1;
        }
        return potentialNextSyncSampleIndex;
    }

    /**
     * Pushed-back lines are returned as stored. Only lines from the reader are trimmed and blank
     * ones skipped. Returns false only at end of stream with nothing buffered.
     */
    public boolean hasNextLine() throws IOException {
        ArrayDeque<String> pushbackLineStack = (ArrayDeque) this.secondary;
        if (((String) this.tertiary) == null) {
            if (!pushbackLineStack.isEmpty()) {
                this.tertiary = pushbackLineStack.poll();
            } else {
                do {
                    this.tertiary = ((BufferedReader) this.primary).readLine();
                    if (((String) this.tertiary) != null) {
                        this.tertiary = ((String) this.tertiary).trim();
                    } else {
                        return false;
                    }
                } while (((String) this.tertiary).isEmpty());
            }
        }
        return true;
    }

    /**
     * A new input is created on every call. Once an extractor is chosen, later calls only swap the
     * input and neither sniff nor init again. A single extractor is used without sniffing.
     */
    public void extract(h.DataSource input, android.net.Uri uri, Map responseHeaders, long position, long length, v.ExtractorContext output) throws ParserException {
        ExtractorInput extractForInput = new ExtractorInput(input, position, length);
        this.tertiary = extractForInput;
        if (this.secondary != null) {
            return;
        }
        ExtractorProvider extractors = (ExtractorProvider) this.primary;
        e0.Extractor[] extractorArray = extractors.createExtractors(uri, responseHeaders);
        p1.CollectionUtil.checkNonnegative(extractorArray.length, "expectedSize");
        p1.ArrayBuilder builder = new p1.ArrayBuilder(extractorArray.length);
        if (extractorArray.length == 1) {
            this.secondary = extractorArray[0];
        } else {
            e0.Extractor[] arr = extractorArray;
            for (e0.Extractor extractor : arr) {
                // A sniff must leave the read position unchanged unless it picks the extractor.
                // The peek position is reset so the next extractor sees the input from the start.
                try {
                    if (extractor.sniff(extractForInput)) {
                        this.secondary = extractor;
                        break;
                    }
                    // Rejected extractors are collected for the exception. One that hits end of
                    // input is skipped without being collected.
                    builder.add(extractor.unwrap());
                } catch (EOFException ignored) {
                    // The input ended while sniffing; try the next extractor.
                } finally {
                    d.Assertions.checkState(this.secondary != null || extractForInput.position == position);
                    extractForInput.peekPosition = 0;
                }
            }
            if (this.secondary == null) {
                String message = "None of the available extractors ("
                        + new CodecInfo(2, ", ").join(p1.CollectionUtil.transform(p1.FrozenList.copyOf(arr), new k.MenuEvent(21)))
                        + ") could read the stream.";
                p1.AudioDefaults build = builder.build();
                throw new v.ParserException(message, build);
            }
        }
        ((e0.Extractor) this.secondary).init(output);
    }

    /**
     * The index must lie in [0, getSampleCount()).
     */
    @Override
    public long getTimeUs(int index) {
        long[] transducer = (long[]) this.tertiary;
        d.Assertions.checkArgument(index >= 0);
        d.Assertions.checkArgument(index < transducer.length);
        return transducer[index];
    }

    /**
     * Clearing the buffer makes the next call read a fresh line.
     */
    public String nextLine() throws IOException {
        if (hasNextLine()) {
            String hlsTrack = (String) this.tertiary;
            this.tertiary = null;
            return hlsTrack;
        }
        throw new NoSuchElementException();
    }

    public void release(ResourceKey key) {
        SessionKey surfaceRegistry = (SessionKey) ((HashMap) this.primary).remove(key);
        // Throws NullPointerException for a key with no mapping. The count is decremented under
        // the counter's lock only if the registry still has the entry.
        surfaceRegistry.getClass();
        SessionCounter counter = (SessionCounter) ((SessionRegistry) this.tertiary).entries.get(surfaceRegistry);
        if (counter != null) {
            synchronized (counter) {
                counter.refCount--;
            }
        }
    }

    /**
     * The controller is told only about codecs that were in the set.
     */
    public void removeCodec(MediaCodec mediaCodec) {
        if (((HashSet) this.primary).remove(mediaCodec) && ((LoudnessCodecController) this.tertiary) != null) {
            ((LoudnessCodecController) this.tertiary).removeMediaCodec(mediaCodec);
        }
    }

    /**
     * The previous controller is closed and cleared before a new one is made. Codecs the new
     * controller rejects are dropped from the set, so removeCodec never passes them to it.
     */
    public void attachLoudness(int outputMode) {
        if (((LoudnessCodecController) this.tertiary) != null) {
            ((LoudnessCodecController) this.tertiary).close();
            this.tertiary = null;
        }
        LoudnessCodecController loudnessController = s.LoudnessFactory.create(outputMode, new s.LoudnessListener(this));
        this.tertiary = loudnessController;
        Iterator iterator = ((HashSet) this.primary).iterator();
        while (iterator.hasNext()) {
            if (!loudnessController.addMediaCodec((MediaCodec) iterator.next())) {
                iterator.remove();
            }
        }
    }
}
