#!/usr/bin/env bash
# The one command: prepares the Android libraries and resources, then builds and runs every test.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/prepare.sh
mvn -B test "$@"
