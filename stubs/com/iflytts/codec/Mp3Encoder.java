// Stand-in for the native iflytts MP3 encoder: hands the PCM on to jump3r's pure-Java LAME (mp3.Lame low-level API, no javax.sound).
package com.iflytts.codec;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.GetAudio;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Parse;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

public class Mp3Encoder {
	private static Lame lame;
	private static LameGlobalFlags gfp;
	private static int pcmSize;

	/** Sets the encoder up; 0 when it is ready. */
	public static synchronized int init(int channels, int sampleRate, int pcmPerSize, int bytesPerSample) {
		try {
			lame = new Lame();
			GainAnalysis ga = new GainAnalysis();
			BitStream bs = new BitStream();
			Presets p = new Presets();
			QuantizePVT qupvt = new QuantizePVT();
			Quantize qu = new Quantize();
			VBRTag vbr = new VBRTag();
			Version ver = new Version();
			ID3Tag id3 = new ID3Tag();
			Reservoir rv = new Reservoir();
			Takehiro tak = new Takehiro();
			Parse parse = new Parse();
			MPGLib mpg = new MPGLib();
			Interface intf = new Interface();
			Common common = new Common();
			lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
			bs.setModules(ga, mpg, ver, vbr);
			id3.setModules(bs, ver);
			p.setModules(lame);
			qu.setModules(bs, rv, qupvt, tak);
			qupvt.setModules(tak, rv, lame.enc.psy);
			rv.setModules(bs);
			tak.setModules(qupvt);
			vbr.setModules(lame, bs, ver);
			new GetAudio().setModules(parse, mpg);
			parse.setModules(ver, id3, p);
			mpg.setModules(intf, common);
			intf.setModules(vbr, common);
			gfp = lame.lame_init();
			gfp.num_channels = channels;
			gfp.in_samplerate = sampleRate;
			gfp.out_samplerate = sampleRate;
			gfp.mode = channels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
			gfp.brate = 32;
			gfp.write_id3tag_automatic = false;
			id3.id3tag_init(gfp);
			pcmSize = pcmPerSize;
			return lame.lame_init_params(gfp) < 0 ? -1 : 0;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	public static int getPCMBufferSize() {
		return gfp == null ? -1 : pcmSize;
	}

	public static int getMP3BufferSize() {
		return gfp == null ? -1 : (int) (1.25 * pcmSize) + 7200;
	}

	/** Encodes n samples; returns the MP3 bytes written to out, or a negative error. */
	public static synchronized int encodeBuffer(short[] left, short[] right, int n, byte[] out) {
		int[] l = new int[n];
		int[] r = new int[n];
		for (int i = 0; i < n; i++) {
			l[i] = left[i] << 16;
			r[i] = right[i] << 16;
		}
		return lame.lame_encode_buffer_int(gfp, l, r, n, out, 0, out.length);
	}

	public static synchronized int encodeFlush(byte[] out) {
		return lame.lame_encode_flush(gfp, out, 0, out.length);
	}

	public static synchronized void unInit() {
		if (gfp != null) {
			lame.lame_close(gfp);
		}
		gfp = null;
	}
}
