/*
 * Builds a 256-colour palette from 3-byte pixels by training 256 colour rows arranged as a chain,
 * where a winning row also drags its chain neighbours. quantize runs the required order: learn
 * trains the rows in fixed point scaled by 16, unbiasNetwork scales them back and numbers them,
 * buildNetIndex sorts them by the middle channel for lookups, and getColorMap emits them in number
 * order. findClosest needs buildNetIndex to have run, and the numbers it returns index that map.
 */
package com.velradex.funny.editor.video;

class ColorQuantizer {
	
	protected byte[] pixels;
	protected int length;
	protected int sampleFactor;
	protected int alphaFactor;
	
	/**
	 * Each row holds three channel values, then its colour number, which unbiasNetwork sets.
	 */
	protected int[][] network; 
	/**
	 * For each green value, the sorted row where findClosest starts.
	 */
	protected int[] netIndex = new int[256]; 
	
	protected int[] bias = new int[256];
	protected int[] freq = new int[256];
	protected int[] radPower = new int[32];
	
	public ColorQuantizer(byte[] pixelA, int lengthA, int sampleFactorA) {
		this.pixels = pixelA;
		this.length = lengthA;
		this.sampleFactor = sampleFactorA;
		this.network = new int[256][];
		int index = 0;
		while (index < 256) {
			this.network[index] = new int[4];
			int[] p = this.network[index];
			// Starts as a grey ramp scaled by 16: row 128 gets 2048.
			int value = ((index << 12) / 256);
			p[2] = value;
			p[1] = value;
			p[0] = value;
			this.freq[index] = 256;
			this.bias[index] = 0;
			index++;
		}
	}
	
	public byte[] getColorMap() { 
		byte[] map = new byte[768];
		int[] index = new int[256];
		for (int i=0; i<256; i++) {
			// index[c] becomes the sorted row whose colour number is c, so the map follows the
			// numbering findClosest returns.
			index[network[i][3]] = i;
		}
		int k=0;
		for (int i=0; i<256; i++) {
			int j = index[i];
			map[k++] = (byte) (network[j][0]);
			map[k++] = (byte) (network[j][1]);
			map[k++] = (byte) (network[j][2]);
		}
		
		return map;
	}
	
	public void buildNetIndex() {		
		int i, j, smallPosition, smallVal;
		int[] p,q;
		int previousColor, startPosition;
		
		previousColor = 0;
		startPosition = 0;
		// Selection sort by channel 1, swapping all four fields so each row keeps its number.
		for (i = 0; i < 256; i++) { 
			p = network[i];
			smallVal = p[1];
			smallPosition = i;
			for (j = i+1; j < 256; j++) {
				q = network[j];
				if (q[1] < smallVal) {
					smallVal = q[1];
					smallPosition = j;
				}
			}
			
			q = network[smallPosition];
			if (i != smallPosition) { 
				j = q[0]; 
				q[0] = p[0]; 
				p[0] = j;
				j = q[1]; 
				q[1] = p[1]; 
				p[1] = j;
				j = q[2]; 
				q[2] = p[2]; 
				p[2] = j;
				j = q[3]; 
				q[3] = p[3]; 
				p[3] = j;
			} 

			// Each run of equal green maps to its middle row, and skipped greens map to the next
			// run's start: green 50 at rows 10..14 and green 53 from row 15 give netIndex[50] = 12
			// and netIndex[51] = netIndex[52] = 15.
			if (smallVal != previousColor) { 
				netIndex[previousColor] = (startPosition + i) >> 1;
				for (j = previousColor + 1; j < smallVal; j++) {
					netIndex[j] = i;
				}
				previousColor = smallVal;
				startPosition = i;
			} 
		} 
		netIndex[previousColor] = (startPosition + 255) >> 1;
		for (j = previousColor + 1; j < 256; j++) {
			netIndex[j] = 255;
		}
	}
	
	public void learn() {		
		int i, j, alpha, radius, radiusValue, delta, samplePixels;
		int b, g, r;
		int step, pixelPosition;
		
		if (length < 3 * 503) {
			sampleFactor = 1; 
		}
	
		alphaFactor = 30 + (sampleFactor - 1) / 3;
		samplePixels = length / (3 * sampleFactor);
		// Rates shrink once every delta samples, about 100 times in all.
		delta = samplePixels / 100;
	
		// initial radius 32, initial alpha 1024
		for (i = 0; i < 32; i++) {
			// Gives (1024 - i*i) * 256, so distance 0 gets 262144, the divisor alterNeighbours
			// uses.
			radPower[i] = (1024 - i * i) * 256 / 1024 * 1024;
		}
		
		// Strides by 3 times a prime that does not divide the length, so the wrapping walk spreads
		// samples over the buffer; small inputs are read in order.
		if (this.length < (3 * 503))
			step = 3;
		else if ((this.length % 499) != 0)
			step = 3 * 499;
		else if ((this.length % 491) != 0)
			step = 3 * 491;
		else if ((this.length % 487) != 0)
			step = 3 * 487;
		else
			step = 3 * 503;	
	
		pixelPosition = 0;
		radius = 32;
		// radius is radiusValue / 64, so 2048 starts it at 32.
		radiusValue = 2048;
		alpha = 1024;
		i = 0;
		while (i < samplePixels) {
			// Shifted by 4 to the network's fixed-point scale.
			b = (pixels[pixelPosition + 0] & 0xff) << 4;
			g = (pixels[pixelPosition + 1] & 0xff) << 4;
			r = (pixels[pixelPosition + 2] & 0xff) << 4;
			j = contest(b, g, r);
	
			alterSingle(alpha, j, b, g, r);
			if (radius != 0) {
				alterNeighbours(radius, j, b, g, r); 
			}
	
			pixelPosition += step;
			if (pixelPosition >= length) {
				pixelPosition -= length;
			}
	
			i++;
			if (delta == 0) {
				delta = 1;
			}
			if (i % delta == 0) {
				// alpha loses 1/alphaFactor and radiusValue 1/30; at radius 1 or less neighbour
				// updates stop.
				alpha -= alpha / alphaFactor;
				radiusValue -= radiusValue / 30;
				radius = radiusValue >> 6;
				if (radius <= 1) {
					radius = 0;
				}
				for (j = 0; j < radius; j++) {
					radPower[j] = (radius * radius - j * j) * 256 / (radius * radius) * alpha;
				}
			}
		}
	}
	
	public int findClosest(int r, int g, int b) {
		
		int bestIndex, bestDistance;
		int a, dist;
		int[] p;
		int i, j;
	
		bestIndex = -1;
		bestDistance = 1000;
		// Rows are sorted by green, so the search walks up and down from this green's row.
		i = netIndex[g]; 
		j = i - 1; 
		while ((i < 256) || (j >= 0)) {
			if (i < 256) {
				p = network[i];
				dist = p[1] - g;
				// Higher rows only have larger green, so once the green gap alone reaches the best
				// distance the upward walk ends; the downward walk uses the same cut-off.
				if (dist >= bestDistance) {
					i = 256; // stop iter
				} else {
					i++;
					if (dist < 0) 
						dist = -dist; 
					a = p[0] - r; 
					if (a < 0) a = -a; 
					dist += a;
					if (dist < bestDistance) {
						a = p[2] - b; 
						if (a < 0) 
							a = -a; 
						dist += a;
						if (dist < bestDistance) {
							bestDistance = dist;
							bestIndex = p[3];
						}
					}
				}
			}
			if (j >= 0) {
				p = network[j];
				dist = g - p[1];
				if (dist >= bestDistance) {
					j = -1; // stop iter
				} else {
					j--;
					if (dist < 0) 
						dist = -dist; 
					a = p[0] - r; 
					if (a < 0) 
						a = -a; 
					dist += a;
					if (dist < bestDistance) {
						a = p[2] - b; 
						if (a < 0) 
							a = -a; 
						dist += a;
						if (dist < bestDistance) {
							bestDistance = dist;
							bestIndex = p[3];
						}
					}
				}
			}
		}
		return (bestIndex);
	}
	
	public byte[] quantize() {
		learn();
		unbiasNetwork();
		buildNetIndex();
		                
		return getColorMap(); //quantized color palette
	}
	
	public void unbiasNetwork() {
		int i;
	
		for (i = 0; i < 256; i++) {
			network[i][0] >>= 4;
			network[i][1] >>= 4;
			network[i][2] >>= 4;
			network[i][3] = i; //record color number
		}
	}
	
	protected void alterNeighbours(int radius, int i, int b, int g, int r) {
		
		int j, k, lo, hi, a, m;
		int[] p;
	
		// lo and hi are exclusive bounds clamped to the chain; rows at distance m on either side
		// get radPower[m].
		lo = i - radius;
		if (lo < -1)
			lo = -1;
		hi = i + radius;
		if (hi > 256)
			hi = 256;
	
		j = i + 1;
		k = i - 1;
		m = 1;
		while ((j < hi) || (k > lo)) {
			a = radPower[m++];
			if (j < hi) {
				p = network[j++];
				try {
					p[0] -= (a * (p[0] - b)) / 262144;
					p[1] -= (a * (p[1] - g)) / 262144;
					p[2] -= (a * (p[2] - r)) / 262144;
				} catch (Exception e){e.printStackTrace();} 
			}
			if (k > lo) {
				p = network[k--];
				try {
					p[0] -= (a * (p[0] - b)) / 262144;
					p[1] -= (a * (p[1] - g)) / 262144;
					p[2] -= (a * (p[2] - r)) / 262144;
				} catch (Exception e){e.printStackTrace();}
			}
		}
	}
	
	protected void alterSingle(int alpha, int i, int b, int g, int r) {
		// Moves each channel alpha/1024 of the way to the pixel: 1000 toward 2000 with alpha 512
		// gives 1500.
		network[i][0] -= (alpha * (network[i][0] - b)) / 1024;
		network[i][1] -= (alpha * (network[i][1] - g)) / 1024;
		network[i][2] -= (alpha * (network[i][2] - r)) / 1024;
	} 
	
	protected int contest(int b, int g, int r) {

		int i,a,dist,biasDist,bestPosition,bestBiasPosition,bestDistance,bestBiasDistance;
		int betaFreq;
		bestDistance = ~(1 << 31); // Integer.MAX_VALUE
		bestBiasDistance = bestDistance;
		bestPosition = -1;
		bestBiasPosition = bestPosition;

		for (i = 0; i < 256; i++) {
			int[] n = network[i];
			dist = n[0] - b;
			if (dist < 0) 
				dist = -dist;
			a = n[1] - g; 
			if (a < 0) 
				a = -a; 
			dist += a;
			a = n[2] - r; 
			if (a < 0) 
				a = -a; 
			dist += a;
			
			if (dist < bestDistance) {
				bestDistance = dist;
				bestPosition = i;
			}

			// Bias is scaled by 4096 and grows for rows that rarely win, making them look nearer.
			biasDist = dist - ((bias[i]) >> (12));
			if (biasDist < bestBiasDistance) {
				bestBiasDistance = biasDist;
				bestBiasPosition = i;
			}

			betaFreq = (freq[i] >> 10); 
			freq[i] -= betaFreq; 
			bias[i] += (betaFreq << 10);
		}
	
		// The unbiased nearest row gains frequency and loses bias, while the biased winner is what
		// is returned.
		freq[bestPosition] += 64; 
		bias[bestPosition] -= 65536; 
	
		return (bestBiasPosition);
	}
	
}
