package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.StringCodecs;
import app.hydrate.Timestamp;

/**
 * The small vault actions that nodes start (save a moved credential, apply a requested access,
 * update a hint, close a list), and the numbered record types that ParoleMessage registers here.
 */
public class checkAlternate {

	/** Journals a conversation whose report changed, so the report goes to the peers. */
	public static class Dispatch implements Runnable {
		private final MailConversation conversation;
		private final ReportChannel report;
		private final StringCodecs<ReportChannel.Report> value;

		public Dispatch( MailConversation conversation, ReportChannel report, StringCodecs<ReportChannel.Report> value ) {
			this.conversation= conversation;
			this.report= report;
			this.value= value;
		}

		@Override
		public void run() {
			if( conversation == null || report == null || StringCodecs.isEmpty( value ) ) return;
			SyncVault vault= conversation.getVault();
			if( vault != null ) vault.changes.recordReport( conversation, report, false );
		}
	}

	/** Tells the vault's listeners that a conversation took a report in. */
	public static class Notify implements Runnable {
		private final ObjectDomain domain;
		private final ReportChannel report;

		public Notify( ObjectDomain domain, ReportChannel report ) {
			this.domain= domain;
			this.report= report;
		}

		@Override
		public void run() {
			SyncVault vault= ParoleMessage.entityFromMessage( domain );
			if( vault != null && report != null ) vault.notifyChanged();
		}
	}

	/** Writes a changed node now, so its new place is kept. */
	public static class Save implements Runnable {
		private final BaseStream target;

		public Save( BaseStream target ) {
			this.target= target;
		}

		@Override
		public void run() {
			if( target != null && target.getDomain() != null ) target.save();
		}
	}

	/** Stores the access time that a credential asked for and writes it. */
	public static class Apply implements Runnable {
		private final Credential target;
		private final Timestamp access;

		public Apply( Credential target, Timestamp access ) {
			this.target= target;
			this.access= access;
		}

		@Override
		public void run() {
			if( target == null ) return;
			target.requestedAccess= access;
			target.touch();
			target.save();
		}
	}

	/** Writes a shared credential whose hint text was set or cleared. */
	public static class Update implements Runnable {
		private final Credential target;
		private final StringCodecs<String> text;
		private final byte policy;

		public Update( Credential target, StringCodecs<String> text, byte policy ) {
			this.target= target;
			this.text= text;
			this.policy= policy;
		}

		@Override
		public void run() {
			if( target == null ) return;
			HintRecord record= target.getHintRecord();
			if( text == null && record != null && record.canUse( policy ) ) {
				record.text= null;
				record.touch();
				record.save();
			}
			target.touch();
			target.save();
		}
	}

	/** Closes the given list of a vault: the list is written and, when asked, dropped from memory. */
	public static class Runner implements Runnable {
		private final ObjectDomain.Ref<? extends BaseStream> list;
		private final Object target;
		private final boolean release;

		public Runner( ObjectDomain.Ref<? extends BaseStream> list, Object target, boolean release ) {
			this.list= list;
			this.target= target;
			this.release= release;
		}

		@Override
		public void run() {
			BaseStream item= ObjectDomain.resolve( list );
			if( item == null ) return;
			item.save();
			if( release ) item.release( (byte)0 );
		}
	}

	public static class Record19 extends BaseStream {
		protected Record19( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record20 extends BaseStream {
		protected Record20( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record21 extends BaseStream {
		protected Record21( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record23 extends BaseStream {
		protected Record23( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record25 extends BaseStream {
		protected Record25( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record27 extends BaseStream {
		protected Record27( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record28 extends BaseStream {
		protected Record28( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record29 extends BaseStream {
		protected Record29( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record30 extends BaseStream {
		protected Record30( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record37 extends BaseStream {
		protected Record37( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record38 extends BaseStream {
		protected Record38( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record39 extends BaseStream {
		protected Record39( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record53 extends BaseStream {
		protected Record53( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record55 extends BaseStream {
		protected Record55( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record56 extends BaseStream {
		protected Record56( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record57 extends BaseStream {
		protected Record57( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record58 extends BaseStream {
		protected Record58( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record59 extends BaseStream {
		protected Record59( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record77 extends BaseStream {
		protected Record77( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record83 extends BaseStream {
		protected Record83( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record99 extends BaseStream {
		protected Record99( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record100 extends BaseStream {
		protected Record100( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record101 extends BaseStream {
		protected Record101( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record106 extends BaseStream {
		protected Record106( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record107 extends BaseStream {
		protected Record107( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record109 extends BaseStream {
		protected Record109( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record115 extends BaseStream {
		protected Record115( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record119 extends BaseStream {
		protected Record119( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record120 extends BaseStream {
		protected Record120( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record131 extends BaseStream {
		protected Record131( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record132 extends BaseStream {
		protected Record132( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record136 extends BaseStream {
		protected Record136( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record139 extends BaseStream {
		protected Record139( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record140 extends BaseStream {
		protected Record140( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record141 extends BaseStream {
		protected Record141( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record150 extends BaseStream {
		protected Record150( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record151 extends BaseStream {
		protected Record151( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record156 extends BaseStream {
		protected Record156( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record169 extends BaseStream {
		protected Record169( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record171 extends BaseStream {
		protected Record171( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record174 extends BaseStream {
		protected Record174( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record175 extends BaseStream {
		protected Record175( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record176 extends BaseStream {
		protected Record176( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record186 extends BaseStream {
		protected Record186( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record187 extends BaseStream {
		protected Record187( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record194 extends BaseStream {
		protected Record194( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record198 extends BaseStream {
		protected Record198( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record200 extends BaseStream {
		protected Record200( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record201 extends BaseStream {
		protected Record201( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record202 extends BaseStream {
		protected Record202( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record203 extends BaseStream {
		protected Record203( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record211 extends BaseStream {
		protected Record211( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record212 extends BaseStream {
		protected Record212( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record213 extends BaseStream {
		protected Record213( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record214 extends BaseStream {
		protected Record214( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record219 extends BaseStream {
		protected Record219( Context3 $ ) {
			super( $, true );
		}
	}

	public static class Record220 extends BaseStream {
		protected Record220( Context3 $ ) {
			super( $, true );
		}
	}
}
