# Shared by the bash stand-ins in stubs/bin (local runs and tests only, never on a device):
# the state dir, the one log all stand-ins append to, and its line format "DATE TIME.ms TOOL: TEXT".
STATE=${EVPLAY_STUB_STATE:-/data/stub-state}
LOG=${EVPLAY_STUB_LOG:-$STATE/stub.log}
log() { local t=$EPOCHREALTIME f; [[ -d ${LOG%/*} ]] || mkdir -p "${LOG%/*}"; f=${t#*.}; printf '%(%F %T)T.%s %s: %s\n' "${t%.*}" "${f:0:3}" "${0##*/}" "${*//$'\n'/\\n}" >>"$LOG"; }
