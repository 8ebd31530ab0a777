/*
 * Receives raw UDP datagrams, unicast or multicast, on a background thread and hands them
 * unchanged to a pull-based reader. open() binds to the URI's host and port and starts
 * ReceiverThread, which copies each datagram whole into a PacketQueue. read() returns the
 * datagrams in arrival order, splitting one across calls when the caller asks for fewer bytes,
 * returning 0 while the queue is empty and throwing once the thread has given up and the queue is
 * drained. close() requests the stop before closing the socket, so the loop exits after the
 * exception from the interrupted receive.
 */
package ini.dcm.mediaplayer.ibis.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Map;

public final class BufferedUdpDataSource implements DataSource {

    public static final class BufferedUdpDataSourceException extends IOException {

        public BufferedUdpDataSourceException(IOException cause) {
            super(cause);
        }

    }

    private final TransferListener listener;
    /**
     * Reused for every receive, so its bytes must be copied before the next datagram overwrites
     * them.
     */
    private final DatagramPacket packet;
    private final int timeoutMs;
    private final byte[] receiveBuffer;

    private Uri uri;
    private DatagramSocket socket;
    private InetSocketAddress socketAddress;
	private MulticastSocket multicastSocket;
	private InetAddress address;
	private boolean opened;

	private ReceiverThread receiver;
	/**
	 * Recreated on each open and nulled by close; both the receiver thread and read() go through
	 * this field.
	 */
	private PacketQueue packetQueue;

	/**
	 * currentChunk is the datagram being served, and remaining is its unread byte count; 0 means
	 * the next datagram must be polled.
	 */
	private byte[] currentChunk;
	private int remaining;

	public class ReceiverThread extends Thread {
		private DataSpec dataSpec;
		private volatile boolean stopRequested;
		private int errorCount;
		private boolean finished = false;
		private BufferedUdpDataSource owner;
		public ReceiverThread(BufferedUdpDataSource owner, DataSpec dataSpec) {
			this.dataSpec = dataSpec;
			this.owner = owner;
			this.stopRequested = false;
			this.errorCount = 0;
		}
		private boolean isStopRequested() {
			return stopRequested;
		}
		public void requestStop() {
			this.stopRequested = true;
		}
		@Override
		public void run() {
			// receive waits at most timeoutMs per iteration, and a timeout is thrown and counted
			// as a failure below.
			while (!isStopRequested() && !finished) {
				try {
					socket.receive(packet);
					int length = packet.getLength();
					reportBytesTransferred(length);
					if (packetQueue != null) {
						// The full datagram is queued, so a 1316-byte datagram becomes a 1316-byte
						// chunk.
						packetQueue.enqueue(packet.getData(), 0, length);
					}
					// Resetting here means only an unbroken run of failures can stop the thread.
					errorCount = 0;
				} catch (Exception e) {
					e.printStackTrace();
					errorCount++;
					// Six consecutive failures stop the thread, about six seconds of silence at
					// the default 1000 ms timeout; the ended flag then turns an empty queue into a
					// read error.
					if (errorCount > 5) {
						this.stopRequested = true;
						// Copied into a local because close() may null the field while this runs.
						PacketQueue queue = packetQueue;
						if (queue != null) {
							queue.markEnded();
						}
					}
				}
			}
		}
	}

	/**
	 * FIFO buffer between the receiver thread and read(); enqueue, poll and clear are synchronized
	 * on the queue.
	 */
	public class PacketQueue {
        private ArrayList packets;
		private boolean ended = false;
        public PacketQueue() {
            this.packets = new ArrayList();
		}
        public synchronized void enqueue(byte[] data, int start, int size) {
            // A backlog over 10000 datagrams is discarded entirely before the new one is stored.
            if (packets.size() > 10000) {
            	packets.clear();
			}
            byte[] stripped = new byte[size];
            System.arraycopy(data, start, stripped, 0, size);
            packets.add(stripped);
		}
        public synchronized void clear() {
			packets.clear();
		}
        /**
         * Oldest datagram first; null signals an empty queue.
         */
        public synchronized byte[] poll() {
            if (packets.isEmpty()) {
                return null;
            } else {
                return (byte[]) packets.remove(0);
            }
        }
		public boolean isEnded() {
			return ended;
		}
		public void markEnded() {
			ended = true;
		}
	}

    /**
     * @param listener An optional listener.
     */
    public BufferedUdpDataSource(TransferListener listener) {
        // Defaults to a 2000-byte packet buffer.
        this(listener, 2000);
    }

    /**
     * @param listener An optional listener.
     * @param packetSize The maximum size of the buffer/datagram packet.
     */
    public BufferedUdpDataSource(TransferListener listener, int packetSize) {
        // Defaults to a 1000 ms receive timeout.
        this(listener, packetSize, 1000);
    }

    /**
     * @param listener An optional listener.
     * @param packetSize The maximum size of the buffer/datagram packet.
     * @param socketTimeoutMillis Maximum socket timeout in milliseconds. A timeout of zero is
     *     interpreted as an infinite timeout. The timeout configures {@link
     *     DatagramSocket#setSoTimeout(int)}.
     */
    public BufferedUdpDataSource(TransferListener listener, int packetSize, int socketTimeoutMillis) {
        this.listener = listener;
        this.timeoutMs = socketTimeoutMillis;
        receiveBuffer = new byte[packetSize];
        packet = new DatagramPacket(receiveBuffer, 0, packetSize);
        packetQueue = new PacketQueue();
    }

    /**
     * Ignored; events go only to the listener given to the constructor.
     */
    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Do nothing.
    }

    private void reportBytesTransferred(int bytesTransferred) {
        if (listener != null) {
            listener.onBytesTransferred(this, /* dataSpec= */ null, /* isNetwork= */ true, bytesTransferred);
        }
    }

    /**
     * Binds to the URI's host and port and, for a multicast host, joins that group. Returns -1
     * because the stream length is unknown.
     */
    @Override
    public long open(DataSpec dataSpec) throws BufferedUdpDataSourceException {
        uri = dataSpec.uri;
        String host = uri.getHost();
        int port = uri.getPort();
        remaining = 0;
        currentChunk = null;
        try {
        	address = InetAddress.getByName(host);
			socketAddress = new InetSocketAddress(address, port);
        	if (address.isMulticastAddress()) {
				multicastSocket = new MulticastSocket(socketAddress);
				multicastSocket.joinGroup(address);
				socket  = multicastSocket;
			}
			else {
				socket = new DatagramSocket(socketAddress);
			}
        } catch (IOException e) {
            throw new BufferedUdpDataSourceException(e);
        }
        try {
            socket.setSoTimeout(timeoutMs);
            // Asks the OS for a 1,638,400-byte (400 * 4096) receive buffer.
            socket.setReceiveBufferSize(400 * 4096);
            socket.setReuseAddress(true);
        } catch (SocketException e) {
            throw new BufferedUdpDataSourceException(e);
        }

        opened = true;
        if (listener != null) {
            listener.onTransferStart(this, dataSpec, /* isNetwork= */ true);
        }

        // The queue is replaced just before the thread starts, so the thread never sees the
        // previous session's queue.
        packetQueue = new PacketQueue();
        receiver = new ReceiverThread(this, dataSpec);
        receiver.start();

        return -1L;
    }

    @Override
    public void close() {
    	if (receiver != null) {
    		// The stop flag is set before the socket closes, so the receive exception caused by
    		// closing ends the loop.
    		receiver.requestStop();
			receiver = null;
		}
        uri = null;
        if (multicastSocket != null) {
			try {
				// Done before the socket is closed; errors are ignored so cleanup continues.
				multicastSocket.leaveGroup(address);
			}
			catch (IOException e) {
				// ignore
			}
			multicastSocket = null;
        }
    	if (socket != null) {
			socket.close();
			socket = null;
		}
        address = null;
        socketAddress = null;
        // Sends onTransferEnd only for a completed open, at most once per open.
        if (opened) {
            opened = false;
            if (listener != null) {
                listener.onTransferEnd(this, /* dataSpec= */ null, /* isNetwork= */ true);
            }
        }
        if (packetQueue != null) {
			packetQueue.clear();
		}
        packetQueue = null;
    }

    /**
     * Returns 0 instead of waiting when no datagram is queued, and each call stays within one
     * datagram. E.g. 1316 bytes read with readLength 500 come back as 500, 500 and 316 across
     * three calls.
     */
    @Override
    public int read(byte[] buffer, int offsetInBuffer, int readLength) throws BufferedUdpDataSourceException {
        if (readLength == 0) {
            return 0;
        }
        if (remaining == 0) {
        	currentChunk = packetQueue.poll();
        	if (currentChunk == null) {
        		// Empty and ended means the receiver stopped after repeated failures, so the
        		// caller gets an error.
        		if (packetQueue.isEnded()) {
        			throw new BufferedUdpDataSourceException(new IOException());
				}
        		return 0;
			}
        	remaining = currentChunk.length;
		}
        int offset = currentChunk.length - remaining;
        int bytesToRead = Math.min(remaining, readLength);

        System.arraycopy(currentChunk, offset, buffer, offsetInBuffer, bytesToRead);
        remaining -= bytesToRead;
        return bytesToRead;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Map<String, java.util.List<String>> getResponseHeaders() {
        return null;
    }

	/**
	 * Seeking is unsupported for this live source and always throws.
	 */
	public void seekTo(long positionUs) {
		throw new UnsupportedOperationException("DataSource does not support seekTo operation");
	}

}
