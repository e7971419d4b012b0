package app.data;

import util.func.AttachCallback;

/**
 * First hop of link(): runs in the source domain and hands the work to the destination domain as a
 * SyncTask.
 */
final class DomainSyncTask implements AttachCallback {

	final OperationList source;
	final OperationList target;
	final Converter converter;
	final Converter reverseConverter;

	
	DomainSyncTask(OperationList destination, OperationList source, Converter converter, Converter reverseConverter) {
		this.target = destination;
		this.source = source;
		this.converter = converter;
		this.reverseConverter = reverseConverter;
	}


	@Override
	public void run() {
		// Ich bin in Domain "source" - also exekutiere als Auftrag in der Domain "destination" 
		target.engine.enqueueLater(new SyncTask(this));
	}
}
